package ae.galdetor.arena.configurationManager.db.model;

/**
 * The kind of a data source, as stored in an RRD.
 */
public enum EDsType {
	GAUGE, COUNTER, DERIVE, ABSOLUTE
}
