/*
 * Declares the contract for monitor history storage built on RRD files: writing sampled values,
 * creating and releasing storage, and reading values and metadata back. Writes and storage changes
 * report failure as ArenaException, while every read throws IOException instead. Most operations
 * come in overloads that address storage either by monitor name, device or IP address, or directly
 * by an RRD file path or name.
 */
package ae.galdetor.arena.am.server.persistence;

import ae.galdetor.arena.common.exception.ArenaException;
import ae.galdetor.arena.configurationManager.db.model.EDsType;
import ae.galdetor.arena.configurationManager.db.model.MonitorStorageMetaData;
import ae.galdetor.arena.core.IpAddress;
import ae.galdetor.arena.networkManager.common.activeMonitor.model.RrdDs;
import ae.galdetor.arena.networkManager.common.activeMonitor.rrd.EConsolFunction;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface IMonitorPersistenceManager {


    /**
     * Stores a set of values for one instance and IP address at the given date; the meaning of the
     * returned int is left to implementations.
     */
    int storeNewValues(String instance, IpAddress pingAddress,
                       Map<Object, Number> val, Date date) throws ArenaException;
    
    /**
     * Stores values into the RRD named directly and returns a Number per String key.
     */
    Map<String,Number> storeValuesToRRD(String rrdName, 
    									Map<Object, Number> val, 
    									Date date) throws ArenaException;
    

    /**
     * Same inputs as storeNewValues, but returns a double array instead of an int.
     */
    double[] storeValues(String instance, IpAddress pingAddress,
                         Map<Object, Number> val, Date date) throws ArenaException;
    
    
    /**
     * Path-addressed variant of storeValues, with no instance or IP address.
     */
    double[] storeValues(String rrdFile,
            Map<Object, Number> val, Date date) throws ArenaException;


    /**
     * Single-value form of storeNewValues, with the data source named by dsName.
     */
    int storeNewValue(String instance, IpAddress pingAddress,
                      String dsName, Number val, Date date) throws ArenaException;

    double storeValue(String instance, IpAddress pingAddress,
                      String dsName, Number val, Date date) throws ArenaException;

    /**
     * Creates storage for one data source, addressed by device and monitor technical name.
     */
    void createHistoryStorage(String device, long step,
                              String monitorTechnicalName, String dsName, Double min, Double max,
                              EDsType dsType, Date startDate) throws ArenaException;

    /**
     * Addresses the file by full path; every name in dsNames gets the same min, max and type.
     */
    void createHistoryStorage(String rrdFilePath, long step,
                              Collection<String> dsNames, Double min, Double max,
                              EDsType dsType, Date startDate) throws ArenaException;

    /**
     * Each RrdDs carries its own definition, so no shared min, max or type is passed.
     */
    void createHistoryStorage(String rrdFilePath, long step,
                              Collection<RrdDs> dataSources, Date startDate) throws ArenaException;


    /**
     * Device and monitor form of the multi-source overload, with shared min, max and type.
     */
    void createHistoryStorage(String device, long step,
                              String monitorTechnicalName, Collection<String> dsNames,
                              Double min, Double max, EDsType dsType, Date startDate)
            throws ArenaException;

    /**
     * Releases storage for a whole monitor, while releaseDeviceStorage narrows this to one device.
     */
    void releaseMonitorStorage(String monitorTechnicalName)
            throws ArenaException;

    void releaseDeviceStorage(String monitorTechnicalName, String device)
            throws ArenaException;


    /**
     * Reads one lookup field between the two dates, consolidated with consolFunction, as a
     * Date-to-Number series.
     */
    Map<Date, Number> retrieveValues(
            EConsolFunction consolFunction, String monitorName,
            IpAddress ipAddress, String lookupField, Date startDate, Date endDate)
            throws IOException;

    Map<Date, Number> retrieveValues(
            EConsolFunction consolFunction, String rrdPath,
            String lookupField, Date startDate, Date endDate) throws IOException;

    /**
     * Multi-field read that returns one inner Date-to-Number map per outer key.
     */
    Map<Object, Map<Date, Number>> retrieveValues(
            EConsolFunction consolFunction, String monitorName,
            IpAddress ipAddress, String[] lookupField, Date startDate,
            Date endDate) throws IOException;


    /**
     * Used to read the metadata for the specified device in the specified monitor.
     */
    MonitorStorageMetaData getStorageMetaData(String monitorName, String device) throws IOException;

    /**
     * Reads the metadata of the RRD file at the given full path.
     */
    MonitorStorageMetaData getStorageMetaData(String rrdPath) throws IOException;


    /**
     * Returns the root path to be used to hold all the RRD files.
     */
    String getRootPathFile();
}
