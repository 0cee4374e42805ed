/*
 * Lets the DataStax object mapper read and write RrdDatastax rows. set copies an entity's path and
 * bytes into a statement, get builds an entity from a row, and the insert, select, update and
 * delete builders all name the same two columns. With a keyspace given, statements are qualified
 * with it; without one they run in the session's keyspace. validateEntityFields checks the live
 * schema, and it runs when the DAO is built, which is why RrdDatastaxDaoTest sees a missing table
 * fail at that point.
 */
package org.rrd4j.core;

import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.bindMarker;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.data.GettableByName;
import com.datastax.oss.driver.api.core.data.SettableByName;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.core.type.reflect.GenericType;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.api.mapper.MapperException;
import com.datastax.oss.driver.api.mapper.entity.saving.NullSavingStrategy;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.delete.DeleteSelection;
import com.datastax.oss.driver.api.querybuilder.insert.RegularInsert;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.datastax.oss.driver.internal.mapper.entity.EntityHelperBase;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps RrdDatastax to the columns path and rrd of table rrd_datastax, and builds the statements
 * of the DAO, with every value as a bind marker named after its column.
 */
public class RrdDatastaxHelper__MapperGenerated extends EntityHelperBase<RrdDatastax> {

	  /**
	   * Insertion order is path, then rrd. validateEntityFields uses these names and types both to
	   * find missing columns and to compare column types.
	   */
	  private static final Map<CqlIdentifier, GenericType<?>> COLUMN_TYPES = new LinkedHashMap<>();

	  static {
	    COLUMN_TYPES.put(CqlIdentifier.fromCql("path"), GenericType.STRING);
	    COLUMN_TYPES.put(CqlIdentifier.fromCql("rrd"), GenericType.BYTE_BUFFER);
	  }

	  public RrdDatastaxHelper__MapperGenerated(MapperContext context) {
	    // The table name is fixed here; the base class keeps it and the optional keyspace that the
	    // statement builders below read.
	    super(context, "rrd_datastax");
	  }

	  @Override
	  public Class<RrdDatastax> getEntityClass() {
	    return RrdDatastax.class;
	  }

	  /**
	   * Binds each property under its column name; under DO_NOT_SET a null property stays unbound.
	   */
	  @Override
	  public <SettableT extends SettableByName<SettableT>> SettableT set(RrdDatastax entity, SettableT target, NullSavingStrategy nullSavingStrategy, boolean lenient) {
	    // Under DO_NOT_SET a null property is left unbound instead of being written as a null,
	    // which in Cassandra would store a tombstone for that column. Under SET_TO_NULL it is
	    // always bound.
	    if (entity.getPath() != null || nullSavingStrategy == NullSavingStrategy.SET_TO_NULL) {
	      target = target.set("path", entity.getPath(), String.class);
	    }
	    if (entity.getRrd() != null || nullSavingStrategy == NullSavingStrategy.SET_TO_NULL) {
	      target = target.set("rrd", entity.getRrd(), ByteBuffer.class);
	    }
	    return target;
	  }

	  @Override
	  public RrdDatastax get(GettableByName source, boolean lenient) {
	    // Always returns a fresh entity, with each property read by its column name from the row.
	    RrdDatastax entity = new RrdDatastax();
	    entity.setPath(source.get("path", String.class));
	    entity.setRrd(source.get("rrd", ByteBuffer.class));
	    return entity;
	  }

	  @Override
	  public RegularInsert insert() {
	    throwIfKeyspaceMissing();
	    // An unqualified table makes the insert run in the session's current keyspace.
	    return (keyspaceId == null ? QueryBuilder.insertInto(tableId) : QueryBuilder.insertInto(keyspaceId, tableId))
	        .value("path", bindMarker("path"))
	        .value("rrd", bindMarker("rrd"));
	  }

	  @Override
	  public Select selectStart() {
	    throwIfKeyspaceMissing();
	    return (keyspaceId == null ? QueryBuilder.selectFrom(tableId) : QueryBuilder.selectFrom(keyspaceId, tableId))
	        .column("path")
	        .column("rrd");
	  }

	  /**
	   * With no key parts the select has no WHERE clause; with one it selects by path.
	   */
	  public Select selectByPrimaryKeyParts(int parameterCount) {
	    Select select = selectStart();
	    // A count of 0 gives a SELECT over the whole table; any other count restricts it to the
	    // path bind marker.
	    return parameterCount == 0 ? select : select.whereColumn("path").isEqualTo(bindMarker("path"));
	  }

	  @Override
	  public Select selectByPrimaryKey() {
	    return selectByPrimaryKeyParts(1);
	  }

	  @Override
	  public Update updateStart() {
	    throwIfKeyspaceMissing();
	    // Only rrd is assigned, since path is the partition key and can only appear in the WHERE
	    // clause added by updateByPrimaryKey.
	    return (Update) (keyspaceId == null ? QueryBuilder.update(tableId) : QueryBuilder.update(keyspaceId, tableId))
	        .setColumn("rrd", bindMarker("rrd"));
	  }

	  @Override
	  public Update updateByPrimaryKey() {
	    // A CQL UPDATE on a path writes that row's bytes, which RrdDatastaxDaoTest checks by
	    // reading back the replaced value.
	    return updateStart().whereColumn("path").isEqualTo(bindMarker("path"));
	  }

	  /**
	   * With no key parts the delete has no WHERE clause; with one it deletes by path.
	   */
	  public Delete deleteByPrimaryKeyParts(int parameterCount) {
	    throwIfKeyspaceMissing();
	    DeleteSelection delete = keyspaceId == null ? QueryBuilder.deleteFrom(tableId) : QueryBuilder.deleteFrom(keyspaceId, tableId);
	    // With key parts the delete is restricted to the path bind marker.
	    return parameterCount == 0 ? (Delete) delete : delete.whereColumn("path").isEqualTo(bindMarker("path"));
	  }

	  @Override
	  public Delete deleteByPrimaryKey() {
	    return deleteByPrimaryKeyParts(1);
	  }

	  /**
	   * Checks that the keyspace and the table exist and hold the entity's columns with matching
	   * types.
	   */
	  @Override
	  public void validateEntityFields() {
	    // Falls back to the session's keyspace. If neither exists the keyspace is null, and the
	    // check below fails with keyspace null.
	    CqlIdentifier keyspace = keyspaceId != null ? keyspaceId : context.getSession().getKeyspace().orElse(null);
	    String entityClassName = RrdDatastax.class.getName();
	    Optional<KeyspaceMetadata> keyspaceMetadata = keyspace == null ? Optional.empty() : context.getSession().getMetadata().getKeyspace(keyspace);
	    if (!keyspaceMetadata.isPresent()) {
	      throw new MapperException(String.format("Unable to validate %s: keyspace %s does not exist", entityClassName, keyspace));
	    }
	    Optional<TableMetadata> table = keyspaceMetadata.get().getTable(tableId);
	    if (!table.isPresent()) {
	      // RrdDatastaxDaoTest looks for the words rrd_datastax does not exist in this message.
	      throw new MapperException(String.format("Unable to validate %s: table %s.%s does not exist", entityClassName, keyspace, tableId));
	    }
	    // Both path and rrd must be present among the table's columns; any absent one is named in
	    // the failure.
	    List<CqlIdentifier> missingColumns = findMissingColumns(List.copyOf(COLUMN_TYPES.keySet()), table.get().getColumns().values());
	    if (!missingColumns.isEmpty()) {
	      throw new MapperException(String.format("Unable to validate %s: table %s.%s has no columns %s", entityClassName, keyspace, tableId, missingColumns));
	    }
	    // Column types are compared through the session's codec registry, and the collected
	    // mismatches are reported by the next call.
	    List<String> typeMismatches = findTypeMismatches(COLUMN_TYPES, table.get().getColumns(), context.getSession().getContext().getCodecRegistry());
	    throwMissingTableTypesIfNotEmpty(typeMismatches, keyspace, tableId, entityClassName);
	  }
}
