/*
 * Entry point that hands out an RrdDatastaxDao for a given keyspace; the implementation keeps one
 * DAO per keyspace.
 */
package org.rrd4j.core;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.mapper.annotations.DaoFactory;
import com.datastax.oss.driver.api.mapper.annotations.DaoKeyspace;
import com.datastax.oss.driver.api.mapper.annotations.Mapper;

@Mapper
public interface RrdDatastaxMapper {
	@DaoFactory
	public RrdDatastaxDao rrdDao(@DaoKeyspace CqlIdentifier keyspace);
}
