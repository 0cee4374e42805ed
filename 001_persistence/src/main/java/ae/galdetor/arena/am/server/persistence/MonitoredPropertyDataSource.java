package ae.galdetor.arena.am.server.persistence;

import ae.galdetor.arena.common.instance.IInstance;
import ae.galdetor.arena.configurationManager.db.model.EDsType;

import java.io.Serializable;

/**
 * Value object used to hold information about data used in an RRD.
 *
 * <p/>
 * <p>
 * NOT thread safe.
 *
 *
 */

public class MonitoredPropertyDataSource implements Serializable, IInstance {

	private static final long serialVersionUID = -6106325787521460983L;
	/**
	 * Defaults to the range 0 to 2^32 (4294967296), which is passed to RRD as the data source
	 * bounds.
	 */
	private long min = 0l;
    private long max = (long) Math.pow(2, 32);
    private int index;
    private String techName;
    private String label;

    /**
     * The only constructor always replaces this default.
     */
    private EDsType type = EDsType.GAUGE;
	private String name;


    /**
     * Argument order is name, index, label, techName, type; label becomes the display name.
     */
    public MonitoredPropertyDataSource(String name, int index,String label, String techName, EDsType type) {
        super();
        this.index = index;
        this.label = label;
        this.techName = techName;
        this.type = type;
        this.name = name;
    }

    /**
     * @return the min
     */
    public long getMin() {
        return min;
    }

    /**
     * @param min the min to set
     */
    public void setMin(long min) {
        this.min = min;
    }

    /**
     * @return the max
     */
    public long getMax() {
        return max;
    }

    /**
     * @param max the max to set
     */
    public void setMax(long max) {
        this.max = max;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the type
     */
    public EDsType getType() {
        return type;
    }


    /**
     * @return the displayName
     */
    public String getDisplayName() {
        // RRDMemoryHandler uses this label as the RRD data source name, so it must be unique
        // within one RRD.
        return label;
    }

    /**
     * @return the technicalName
     */
    public String getTechnicalName() {
        return techName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        label = displayName;
    }

    /**
     * @param technicalName the technicalName to set
     */
    public void setTechnicalName(String technicalName) {
        this.techName = technicalName;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }


    /**
     * Compares based on the index.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj instanceof MonitoredPropertyDataSource) {
            // Equality and hashCode use only the index, so two sources with different names but
            // the same index are equal, and a set keeps just one of them.
            if (this.index == ((MonitoredPropertyDataSource) obj).index)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Compares based on index.
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return Integer.valueOf(this.index).hashCode();
    }

    /**
     * first-second, based on the index
     */
    public int compareTo(IInstance second) {
        // Orders by ascending index; negative when this index is smaller.
        return (this.index - second.getIndex());
    }
}
