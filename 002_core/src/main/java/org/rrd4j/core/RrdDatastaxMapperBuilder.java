/*
 * Builds the RrdDatastaxMapper from a session by packing the builder's default keyspace, execution
 * profile and custom state into one context; each build call returns a new mapper with its own DAO
 * cache.
 */
package org.rrd4j.core;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.mapper.MapperBuilder;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

public class RrdDatastaxMapperBuilder extends MapperBuilder<RrdDatastaxMapper> {

	public RrdDatastaxMapperBuilder(CqlSession session) {
		super(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RrdDatastaxMapper build() {
		final DefaultMapperContext context = new DefaultMapperContext(session, defaultKeyspaceId, defaultExecutionProfileName, defaultExecutionProfile, customState);

		return new RrdDatastaxMapperImpl__MapperGenerated(context);
	}

}
