/*
 * Declares the CQL operations on RrdDatastax rows: look one up by path, iterate the whole table,
 * insert, update, and delete by path, with the mapper supplying the implementation over prepared
 * statements.
 */
package org.rrd4j.core;

import com.datastax.oss.driver.api.core.PagingIterable;
import com.datastax.oss.driver.api.mapper.annotations.Dao;
import com.datastax.oss.driver.api.mapper.annotations.Delete;
import com.datastax.oss.driver.api.mapper.annotations.Insert;
import com.datastax.oss.driver.api.mapper.annotations.Select;
import com.datastax.oss.driver.api.mapper.annotations.Update;

@Dao
public interface RrdDatastaxDao {

	@Select
	RrdDatastax findByPath(String path);

	@Select
    PagingIterable<RrdDatastax> all();

	@Insert
	public void create(RrdDatastax rrdDatastax);

	@Update
	public void update(RrdDatastax rrdDatastax);

	@Delete
	public void delete(RrdDatastax rrdDatastax);

}
