/*
 * Creates DAOs on demand and keeps one per keyspace. rrdDao builds a cache key from the keyspace
 * alone; the first request for a key blocks in init while the statements are prepared, and later
 * requests with an equal keyspace get the same instance.
 */
package org.rrd4j.core;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.internal.mapper.DaoCacheKey;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RrdDatastaxMapperImpl__MapperGenerated implements RrdDatastaxMapper {

	  private final DefaultMapperContext context;

	  private final ConcurrentMap<DaoCacheKey, RrdDatastaxDao> rrdDaoCache = new ConcurrentHashMap<>();

	  public RrdDatastaxMapperImpl__MapperGenerated(DefaultMapperContext context) {
	    this.context = context;
	  }

	  @Override
	  public RrdDatastaxDao rrdDao(CqlIdentifier keyspace) {
	    // Table and execution profile are left null, so only the keyspace distinguishes one cached
	    // DAO from another.
	    DaoCacheKey key = new DaoCacheKey(keyspace, (CqlIdentifier) null, null, null);
	    // If init throws, nothing is stored and the exception reaches the caller, so a later call
	    // for the same keyspace tries again.
	    return rrdDaoCache.computeIfAbsent(
	        key,
	        k ->
	          RrdDatastaxDaoImpl__MapperGenerated.init(
	            context.withDaoParameters(
	              k.getKeyspaceId(),
	              k.getTableId(),
	              k.getExecutionProfileName(),
	              k.getExecutionProfile())));
	  }


	}
