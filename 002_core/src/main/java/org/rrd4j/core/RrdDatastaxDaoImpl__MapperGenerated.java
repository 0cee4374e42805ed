/*
 * Implements RrdDatastaxDao over five prepared statements, one per operation, with the helper
 * turning entities into bound values and rows back into entities. initAsync builds each query from
 * the helper, prepares all five concurrently and constructs the DAO only once every preparation
 * has succeeded, so an instance never holds an unprepared statement. init is the blocking form of
 * the same path. Each DAO method starts a fresh bound statement from its prepared one, so an
 * instance keeps no per-call state after construction.
 */
package org.rrd4j.core;

import com.datastax.oss.driver.api.core.PagingIterable;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.api.mapper.entity.saving.NullSavingStrategy;
import com.datastax.oss.driver.internal.core.util.concurrent.BlockingOperation;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.datastax.oss.driver.internal.mapper.DaoBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RrdDatastaxDaoImpl__MapperGenerated extends DaoBase implements RrdDatastaxDao {

	  private static final Logger LOG = LoggerFactory.getLogger(RrdDatastaxDaoImpl__MapperGenerated.class);

	  /**
	   * Maps between RrdDatastax objects and CQL rows or bound values; built once in initAsync and
	   * shared by all five methods.
	   */
	  private final RrdDatastaxHelper__MapperGenerated rrdDatastaxHelper;

	  private final PreparedStatement findByPathStatement;

	  private final PreparedStatement allStatement;

	  private final PreparedStatement createStatement;

	  private final PreparedStatement updateStatement;

	  private final PreparedStatement deleteStatement;

	  /**
	   * Private so that instances come only from initAsync, after every statement has finished
	   * preparing.
	   */
	  private RrdDatastaxDaoImpl__MapperGenerated(
	      MapperContext context,
	      RrdDatastaxHelper__MapperGenerated rrdDatastaxHelper,
	      PreparedStatement findByPathStatement,
	      PreparedStatement allStatement,
	      PreparedStatement createStatement,
	      PreparedStatement updateStatement,
	      PreparedStatement deleteStatement) {
	    super(context);
	    this.rrdDatastaxHelper = rrdDatastaxHelper;
	    this.findByPathStatement = findByPathStatement;
	    this.allStatement = allStatement;
	    this.createStatement = createStatement;
	    this.updateStatement = updateStatement;
	    this.deleteStatement = deleteStatement;
	  }

	  @Override
	  public RrdDatastax findByPath(String path) {
	    BoundStatementBuilder boundStatementBuilder = findByPathStatement.boundStatementBuilder();
	    // Binds the named marker "path", which is the WHERE clause that selectByPrimaryKeyParts(1)
	    // put on the first primary-key column.
	    boundStatementBuilder = boundStatementBuilder.set("path",path,String.class);
	    BoundStatement boundStatement = boundStatementBuilder.build();
	    // The result is mapped to a single entity through the helper, unlike all(), which maps
	    // every row.
	    return executeAndMapToSingleEntity(boundStatement, rrdDatastaxHelper);
	  }

	  @Override
	  public PagingIterable<RrdDatastax> all() {
	    // selectByPrimaryKeyParts(0) produces no WHERE clause, so this reads the whole table; the
	    // returned PagingIterable fetches further pages as the caller iterates.
	    BoundStatementBuilder boundStatementBuilder = allStatement.boundStatementBuilder();
	    BoundStatement boundStatement = boundStatementBuilder.build();
	    return executeAndMapToEntityIterable(boundStatement, rrdDatastaxHelper);
	  }

	  @Override
	  public void create(RrdDatastax rrdDatastax) {
	    BoundStatementBuilder boundStatementBuilder = createStatement.boundStatementBuilder();
	    // DO_NOT_SET leaves null properties unbound instead of writing nulls, so those columns are
	    // not overwritten with null; this binding is why initAsync rejects protocol v3.
	    rrdDatastaxHelper.set(rrdDatastax, boundStatementBuilder, NullSavingStrategy.DO_NOT_SET, false);
	    BoundStatement boundStatement = boundStatementBuilder.build();
	    execute(boundStatement);
	  }

	  @Override
	  public void update(RrdDatastax rrdDatastax) {
	    BoundStatementBuilder boundStatementBuilder = updateStatement.boundStatementBuilder();
	    // Binds every property the same way as create; the key columns fill the WHERE clause of
	    // updateByPrimaryKey, and null properties stay unset, so their stored values are kept.
	    rrdDatastaxHelper.set(rrdDatastax, boundStatementBuilder, NullSavingStrategy.DO_NOT_SET, false);
	    BoundStatement boundStatement = boundStatementBuilder.build();
	    execute(boundStatement);
	  }

	  @Override
	  public void delete(RrdDatastax rrdDatastax) {
	    BoundStatementBuilder boundStatementBuilder = deleteStatement.boundStatementBuilder();
	    // Only the path is bound, so the other fields of rrdDatastax are ignored. A null rrdDatastax
	    // throws here.
	    boundStatementBuilder = boundStatementBuilder.set("path",rrdDatastax.getPath(),String.class);
	    BoundStatement boundStatement = boundStatementBuilder.build();
	    execute(boundStatement);
	  }

	  public static CompletableFuture<RrdDatastaxDao> initAsync(MapperContext context) {
	    LOG.debug("[{}] Initializing new instance for keyspace = {} and table = {}", context.getSession().getName(), context.getKeyspaceId(), context.getTableId());
	    // Fails early on protocol v3 because the DO_NOT_SET binding in create and update depends
	    // on unset values, which that protocol version lacks.
	    throwIfProtocolVersionV3(context);
	    try {
	      RrdDatastaxHelper__MapperGenerated rrdDatastaxHelper = new RrdDatastaxHelper__MapperGenerated(context);
	      // The flag comes from the mapper's custom state; if the key is absent, unboxing null
	      // throws and the catch below returns a failed future. When true, the entity's fields are
	      // checked against the table before anything is prepared.
	      if ((Boolean) context.getCustomState().get("datastax.mapper.schemaValidationEnabled")) {
	        rrdDatastaxHelper.validateEntityFields();
	      }
	      // Every prepare call is started before any is awaited, so the five preparations run
	      // concurrently.
	      List<CompletionStage<PreparedStatement>> prepareStages = new ArrayList<>();
	      // One primary-key part yields a WHERE clause on the first key column, which findByPath
	      // and delete fill by name.
	      SimpleStatement findByPathStatement_simple = rrdDatastaxHelper.selectByPrimaryKeyParts(1).build();
	      LOG.debug("[{}] Preparing query `{}` for method findByPath(java.lang.String)", context.getSession().getName(), findByPathStatement_simple.getQuery());
	      CompletionStage<PreparedStatement> findByPathStatement = prepare(findByPathStatement_simple, context);
	      prepareStages.add(findByPathStatement);
	      SimpleStatement allStatement_simple = rrdDatastaxHelper.selectByPrimaryKeyParts(0).build();
	      LOG.debug("[{}] Preparing query `{}` for method all()", context.getSession().getName(), allStatement_simple.getQuery());
	      CompletionStage<PreparedStatement> allStatement = prepare(allStatement_simple, context);
	      prepareStages.add(allStatement);
	      SimpleStatement createStatement_simple = rrdDatastaxHelper.insert().build();
	      LOG.debug("[{}] Preparing query `{}` for method create(org.rrd4j.core.RrdDatastax)", context.getSession().getName(), createStatement_simple.getQuery());
	      CompletionStage<PreparedStatement> createStatement = prepare(createStatement_simple, context);
	      prepareStages.add(createStatement);
	      // Built from the CQL text of updateByPrimaryKey, whereas the other four statements come
	      // from a build() call.
	      SimpleStatement updateStatement_simple = SimpleStatement.newInstance(rrdDatastaxHelper.updateByPrimaryKey().asCql());
	      LOG.debug("[{}] Preparing query `{}` for method update(org.rrd4j.core.RrdDatastax)", context.getSession().getName(), updateStatement_simple.getQuery());
	      CompletionStage<PreparedStatement> updateStatement = prepare(updateStatement_simple, context);
	      prepareStages.add(updateStatement);
	      SimpleStatement deleteStatement_simple = rrdDatastaxHelper.deleteByPrimaryKeyParts(1).build();
	      LOG.debug("[{}] Preparing query `{}` for method delete(org.rrd4j.core.RrdDatastax)", context.getSession().getName(), deleteStatement_simple.getQuery());
	      CompletionStage<PreparedStatement> deleteStatement = prepare(deleteStatement_simple, context);
	      prepareStages.add(deleteStatement);
	      // allSuccessful fails if any preparation fails; otherwise each stage is already
	      // complete, so getCompleted reads it without waiting. The cast fixes the future's type
	      // to the interface.
	      return CompletableFutures.allSuccessful(prepareStages)
	          .thenApply(
	              ignored ->
	              (RrdDatastaxDao)
	              new RrdDatastaxDaoImpl__MapperGenerated(
	                  context,
	                  rrdDatastaxHelper,
	                  CompletableFutures.getCompleted(findByPathStatement),
	                  CompletableFutures.getCompleted(allStatement),
	                  CompletableFutures.getCompleted(createStatement),
	                  CompletableFutures.getCompleted(updateStatement),
	                  CompletableFutures.getCompleted(deleteStatement)))
	          .toCompletableFuture();
	    } catch (Throwable throwable) {
	      // Errors thrown synchronously while validating or building queries reach the caller as a
	      // failed future, giving one error path with failed preparations.
	      return CompletableFutures.failedFuture(throwable);
	    }
	  }

	  public static RrdDatastaxDao init(MapperContext context) {
	    // Throws if called on a driver thread, because blocking there on the future below could
	    // stall the very work that completes it.
	    BlockingOperation.checkNotDriverThread();
	    // Waits for initAsync without reacting to interrupts; a failed preparation surfaces here
	    // as an exception.
	    return CompletableFutures.getUninterruptibly(initAsync(context));
	  }

}
