/*
 * Keeps one rrd4j database per caller-chosen key, and all of them share the same data-source list,
 * backend factory and start time. createRRDDef must run for a key before storeValues can write
 * samples under that key. storeValues matches map entries to data sources by iteration position
 * and returns each stored value keyed by its map key. releaseResources closes every database and
 * deletes its memory entry or file.
 */
package ae.galdetor.arena.am.server.persistence;

import ae.galdetor.arena.common.exception.ArenaException;
import ae.galdetor.arena.configurationManager.db.model.EDsType;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdMemoryBackendFactory;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;

public class RRDMemoryHandler {


    /**
     * Starting ten seconds in the past means a first sample stamped "now" is still later than the
     * start time, which rrd4j requires.
     */
    public RRDMemoryHandler(List<MonitoredPropertyDataSource> dataSources, ERrdBackendStorage backEndStrategy) {
        this.dataSources = dataSources;
        this.factory = RrdBackendFactory.getFactory(backEndStrategy.name());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND,-10);
        startTime = Util.getTimestamp(c);
    }


    /**
     * With createRRD true, the path is resolved to a .rrd file under the root directory; otherwise
     * it is used as given. The new RrdDb is stored under key, replacing any earlier entry.
     */
    public void createRRDDef(String path, long step, String key, boolean createRRD)
            throws IOException {
        RrdDef rrdDef;
        if(createRRD) {
            rrdDef = new RrdDef(generateRRDFileName(path),startTime, step);
        }
        else {
            rrdDef = new RrdDef(path, startTime, step);
        }

        addDataSources(rrdDef, step);

        RrdDb rrdDb = new RrdDb(rrdDef, factory);
        rrdDbs.put(key, rrdDb);

    }

    /**
     * Example: with path "dev/cpu", the result is <user.dir>/RRD/dev/cpu.rrd. Paths already under
     * the root keep their prefix. When the file is missing, the root folder must already exist,
     * because only the subfolders below it are created here.
     */
    private String generateRRDFileName(String rrdPath) throws IOException{
		String rrdParentFolder=getParentFolder();
		String fullPath= rrdPath.startsWith(rootDirectory) ? rrdPath : rrdParentFolder  + File.separatorChar+rrdPath;
		if(!fullPath.endsWith(".rrd")) fullPath = fullPath +".rrd";

		File rrdFile = new File(fullPath);
		if(!rrdFile.exists()) {
			if(!rootFolderAvailable()){
				throw new IllegalStateException("The Persistance Manager is not initialized properly");
			}
			createPathParentFolderIfNotPresent(fullPath);
		}
		return fullPath; 

	}
	
	
	private boolean rootFolderAvailable(){
		File rootFolder = new File(rootDirectory);
		return rootFolder.exists();
	}


	private String getParentFolder(){
		return rootDirectory;
	}
	

	private void createPathParentFolderIfNotPresent(String fullPath) {
		String parentPath = fullPath.substring(0, fullPath.lastIndexOf(File.separatorChar));
		File file = new File(parentPath);
        if(!file.exists()) {
            file.mkdirs();
        }

    }




    /**
     * Sources are added in list order, so a source's position in the list becomes its index in
     * storeValues. Each heartbeat is three steps, which tolerates two missed updates before a
     * value turns unknown.
     */
    private void addDataSources(RrdDef rrdDef, long step) {
		for (MonitoredPropertyDataSource ds : dataSources) {
			rrdDef.addDatasource(ds.getDisplayName(), adapt(ds.getType()), step*3,
                    ds.getMin(), ds.getMax());
		}
        addArchive(rrdDef, step);
	}


    /**
     * The value at map position i goes to data source i, so val must iterate in dataSources order.
     * A null value is stored as NaN, meaning unknown. The LinkedHashMap keeps the result in the
     * same order as val.
     */
    public Map<String,Number> storeValues(String instance,
			   							  Map<String,Number> val,
			   							  Date date) throws ArenaException{
    	RrdDb rrdDb=rrdDbs.get(instance);
    	int i=0;
    	Map<String,Number> resultValue =  new LinkedHashMap<String,Number>(val.size());
    	 // Thrown when createRRDDef was never called for this key.
    	 if(rrdDb == null){
         	throw new ArenaException("There is no definition for the specified instanse [" + instance
                    + "], may be this interface is filtered(excluded) by the invocator and this instance is valid in some scinarios");
         }
    	 try {
             Sample sample = rrdDb.createSample();
             sample.setTime(Util.getTimestamp(date));
             for(Map.Entry<String, Number> entry:val.entrySet()){
             	if(entry.getValue()==null){
             		sample.setValue(i++, Double.NaN); 
             		continue;
             	}
            	 sample.setValue(i++,entry.getValue().doubleValue());
             }
             i=0;
             // The returned array is read back with the same positional index used for setValue.
             double[] result=sample.update();
             for(Map.Entry<String, Number> v:val.entrySet()){
            	 resultValue.put(v.getKey(), result[i++]); 
             }
         } catch (IOException e) {
             LOG.error("Unable to store values for the instanse " + instance
                     + " on real time monitor ", e);
             // Only the message is passed on; the cause is logged just above.
             throw new ArenaException(e.getMessage());
         }
    	return resultValue;
	}
    

    /**
     * Six archives, one per consolidation function, each keeping one step per row for an hour:
     * with a step of 60 that is 3600/60 = 60 rows.
     */
    private void addArchive(RrdDef rrdDef, long step) {
        rrdDef.addArchive(ConsolFun.MIN, 0.5, 1, (int) (3600l/step));
        rrdDef.addArchive(ConsolFun.MAX, 0.5, 1, (int) (3600l/step));
        rrdDef.addArchive(ConsolFun.FIRST, 0.5, 1, (int) (3600l/step));
        rrdDef.addArchive(ConsolFun.LAST, 0.5, 1, (int) (3600l/step));
        rrdDef.addArchive(ConsolFun.AVERAGE, 0.5, 1, (int) (3600l/step));
        rrdDef.addArchive(ConsolFun.TOTAL, 0.5, 1, (int) (3600l/step));
    }


    /**
     * Used to convert from an EDsType to a DsType.
     */
    private DsType adapt(EDsType type) {
        DsType dsType;
        // Any EDsType not listed falls back to ABSOLUTE.
        switch (type) {

            case GAUGE:
                dsType = DsType.GAUGE;
                break;
            case COUNTER:
                dsType = DsType.COUNTER;
                break;
            case DERIVE:
                dsType = DsType.DERIVE;
                break;
            case ABSOLUTE:
                dsType = DsType.ABSOLUTE;
                break;
            
            default:
            	dsType = DsType.ABSOLUTE;
            	break;                      
        }
        return dsType;
    }

	/**
	 * The MEMORY branch casts the factory, so it relies on the same strategy having been given to
	 * the constructor. An IOException is logged, and the loop moves on to the next database.
	 */
	public void releaseResources(ERrdBackendStorage backEndStrategy) {
    	Collection<RrdDb> values = rrdDbs.values();
    	for(RrdDb rrdDb:values){
    		try {
    			rrdDb.close();
    			String path = rrdDb.getPath();
    			if (backEndStrategy.equals(ERrdBackendStorage.MEMORY)) {
    				((RrdMemoryBackendFactory)factory).delete(path);
    				continue;
    			}
				File rrdFile = new File(path);
				if(rrdFile.exists()){
    				rrdFile.delete();
				}
			} catch (IOException e) {
				LOG.error("Unable to release the resources ", e);
			}
    	}
	}



	

	/**
	 * The order of this list fixes the index of every data source in each database.
	 */
	private List<MonitoredPropertyDataSource> dataSources;

    


    private Map<String,RrdDb> rrdDbs=new HashMap<String,RrdDb>();
    private RrdBackendFactory factory = null;
	/**
	 * Static and read once at class load from the user.dir property.
	 */
	private static String rootDirectory = System.getProperty("user.dir") + File.separator + "RRD";

    /**
     * Seconds since the epoch, as returned by Util.getTimestamp.
     */
    long startTime = 0;
    
    private static Log LOG = LogFactory.getLog(RRDMemoryHandler.class);
   

}
