package ae.galdetor.arena.common.instance;

/**
 * A monitored instance, ordered by its index.
 */
public interface IInstance extends Comparable<IInstance> {

	int getIndex();
}
