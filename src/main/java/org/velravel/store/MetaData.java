package org.velravel.store;

import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.log4j.Logger;
import org.velravel.util.Misc;

/**
 * A class functionality around an external database.
 *
 */
public class MetaData {
	static final long serialId = 64L;

	/**
	 * A default delay, in seconds, before refreshing a datasource
	 */
	static final int DELAY_24_HOURS = 24*3600;
	
	/**
	 * A default delay, in seconds, before refreshing a datasource
	 */
	static final int DELAY_12_HOURS = 12 * 3600;
	/**
	 * A default delay, in seconds, before refreshing a datasource
	 */
	static final int DELAY_01_HOURS = 3600;
	
	java.sql.Connection dbConn=null;
	static Logger logger = Logger.getLogger(MetaData.class);
	
	/**
	 * Create an object with an active connection to an external database
	 *  
	 * @param mdConn
	 * @throws ConfigurationException
	 */
	MetaData(java.sql.Connection mdConn) throws ConfigurationException {
		dbConn = mdConn;
	}
	
	/**
	 * Close the database connection
	 */
	void close() {
		try {
			if( dbConn != null ) {
				dbConn.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ensure resources are removed before destroying the object.
	 */
	@Override
	protected void finalize() {
		// Closing here also covers objects never closed explicitly; close() ignores any failure.
		close();
	}

	/**
	 * Initialize the metadata database by creating the tables if needed
	 * 
	 * @throws ConfigurationException
	 */
	public void initDatabase() throws ConfigurationException {
		// Every step only adds what is missing, so this can run on each start against an existing
		// database.
		try {
			DatabaseMetaData dbMeta = dbConn.getMetaData();
			
			{
				if( dbMeta.getTables(null, null, "manifest", null).isAfterLast() ) {    
					Statement stmt = dbConn.createStatement();
					stmt.execute("CREATE TABLE manifest (entry, value, PRIMARY KEY(entry))");
					// The manifest records serialId as the schema version, written only when the
					// table is first created.
					stmt.execute("INSERT INTO manifest VALUES ('version','"+serialId+"')");
					stmt.close();
				}
			}

			{
				if( dbMeta.getTables(null, null, "datasources", null).isAfterLast() ) {    
					Statement stmt = dbConn.createStatement();
					stmt.execute("CREATE TABLE datasources (url, category, wrapper, last_update, refresh_delay INTEGER, PRIMARY KEY(url))");
					stmt.close();
				}
				
				// checkDatasourceFreshness reads and writes update_started as the refresh lock, so
				// a datasources table without it gets the column here.
				if( dbMeta.getColumns(null, null, "datasources", "update_started").isAfterLast() ) { // Add the requested column
					Statement stmt = dbConn.createStatement();
					stmt.execute("ALTER TABLE datasources ADD COLUMN update_started");
					stmt.close();
				}

			}
			
			{
				if( dbMeta.getTables(null, null, "wrappers", null).isAfterLast() ) {    
					Statement stmt = dbConn.createStatement();
					stmt.execute("CREATE TABLE wrappers (url, type, location, PRIMARY KEY(url))");
					stmt.close();
				}
			}

			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Lookup the wrapper configuration path for a given datasource, by querying
	 * the underlying database.
	 * 
	 * @param dsURI URI of the datasource companion wrapper to be fetched
	 * @return String path of the wrapper if found in the database.
	 * @throws ConfigurationException
	* @throws SQLException
	 */
	public String lookupWrapperPath( String dsURI ) throws ConfigurationException, SQLException  {
		PreparedStatement stmt = dbConn.prepareStatement("SELECT location FROM datasources d, wrappers w WHERE d.url = ? and d.wrapper = w.url");
		try {
			stmt.setString(1,dsURI);
			ResultSet rs = stmt.executeQuery();
			if( rs.isAfterLast() ) {
				throw new ConfigurationException("Missing wrapper for datasource "+dsURI);
			}
			return rs.getString("location");
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Update the database to declare a given datasource.
	 * 
	 * A new URL is inserted; an existing registration for this URL gets its category, wrapper
	 * and refresh delay updated.
	 * 
	 * @param dsURL String URL of the datasource declared in the database.
	 * @param dsCategory String Category associated with the newly declared datasource.
	 * @param dsWrapperURL String URL of a wrapper declared to convert into the specified datasource category.
	 * @return true if the datasource was newly inserted, false if an existing one was updated.
	 * @throws SQLException
	 */
	public boolean declareDatasource(String dsURL, String dsCategory, String dsWrapperURL ) throws SQLException {
		boolean inserted = true;
		
		// Add the datasource on new insertion
		PreparedStatement insertDatasource = dbConn.prepareStatement("INSERT INTO datasources (url, category, wrapper, refresh_delay) SELECT ?, ?, ?, ? WHERE 0 = (SELECT COUNT(url) FROM datasources WHERE url = ?)");
		try {
			insertDatasource.setString(1,dsURL);
			insertDatasource.setString(5,dsURL);
			insertDatasource.setString(2,dsCategory);
			insertDatasource.setString(3,dsWrapperURL);
			// Both insert and update write the 12-hour delay, so any other refresh_delay stored
			// for this URL is overwritten.
			insertDatasource.setInt(4,DELAY_12_HOURS);
			int count = insertDatasource.executeUpdate();
			insertDatasource.close();
			if( count <= 0 ) {
				inserted = false;
				PreparedStatement updateDatasource = dbConn.prepareStatement("UPDATE datasources SET category = ?, wrapper = ?, refresh_delay = ? WHERE url = ?");
				try {
					updateDatasource.setString(1,dsCategory);
					updateDatasource.setString(2,dsWrapperURL);
					updateDatasource.setInt(3,DELAY_12_HOURS);
					updateDatasource.setString(4,dsURL);
					updateDatasource.executeUpdate();
				} finally {
					updateDatasource.close();
				}
			}
		} finally {
			insertDatasource.close();
		}
		return inserted;
	}
	
	/**
	 * Update the database to declare a given wrapper. An existing registration for this
	 * wrapper gets its type and location updated.
	 * 
	 * @param wrapperURL URL assigned to the wrapper
	 * @param wrapperType Type of the wrapper
	 * @param wrapperLocation File  path to where the wrapper will be looked for.
	 * @return true if the wrapper was newly inserted, false if an existing one was updated.
	 * @throws SQLException
	 */
	public boolean declareWrapper( String wrapperURL, String wrapperType, File wrapperLocation) throws SQLException {
		boolean inserted = true;
		
		// Add the wrapper on new insertion
		PreparedStatement insertWrapper = dbConn.prepareStatement("INSERT INTO wrappers (url, type, location) SELECT ?, ?, ? WHERE 0 = (SELECT count(url) FROM wrappers WHERE url = ?)");
		try {
			insertWrapper.setString(1,wrapperURL);
			insertWrapper.setString(4,wrapperURL);
			insertWrapper.setString(2, wrapperType);
			insertWrapper.setString(3, wrapperLocation.getAbsolutePath());
			int count = insertWrapper.executeUpdate();
			insertWrapper.close();
			if( count <= 0 ) {
				inserted = false;
				PreparedStatement updateWrapper = dbConn.prepareStatement("UPDATE wrappers SET type = ?, location = ? WHERE url = ?");
				try {
					updateWrapper.setString(1, wrapperType);
					updateWrapper.setString(2, wrapperLocation.getAbsolutePath());
					updateWrapper.setString(3, wrapperURL);
					updateWrapper.executeUpdate();
				} finally {
					updateWrapper.close();
				}
			}
		} finally {
			insertWrapper.close();
		}
		return inserted;
	}
	
	/**
	 * Test if a datasource should be refreshed:
	 * <ul>
	 * <li>The datasource has been declared.</li>
	 * <li>Its update time is lower than the required time.</li>
	 * <li>No other update process is in progress.</li>
	 * </ul>
	 *
	 * The caller must use the updateDatasourceFreshness() function to complete the operation.
	 * 
	 * @param dsURL String URL of the datasource to be tested.
	 * @param forceIfBefore  Date date before which the update must be proceeded.
	 * @return true if an update is needed and the update lock was obtained.
	 * @throws ConfigurationException if the datasource is unknown.
	 * @throws IOException if the underlying database query go wrong.
	 */
	public boolean checkDatasourceFreshness( String dsURL, Date forceIfBefore ) throws ConfigurationException, IOException {
		logger.info("Checking freshness of "+dsURL+" ("+Misc.formatDate(forceIfBefore)+")");
		PreparedStatement stmt=null;
		
		try {
			// Fetch the last_update and refresh_value values.
			stmt = dbConn.prepareStatement("SELECT last_update, refresh_delay, update_started FROM datasources d WHERE d.url = ?");
			stmt.setString(1,dsURL);

			String      lastUpdateString="";
			String      activeRunStarted="";
			long        refresh_delay=DELAY_12_HOURS;
			
			ResultSet rs = stmt.executeQuery();
			// An unknown URL raises ConfigurationException directly; only SQLException is wrapped
			// as IOException below.
			if( rs.isAfterLast() ) {
				throw new ConfigurationException("Unkown datasource "+dsURL);
			}
			lastUpdateString = rs.getString("last_update");
			if( rs.wasNull() ) {
				lastUpdateString = "";
			}
			activeRunStarted = rs.getString("update_started");
			if( rs.wasNull() ) {
				activeRunStarted = "";
			}
			// A NULL refresh_delay falls back to 12 hours, matching what declareDatasource writes.
			refresh_delay = rs.getLong("refresh_delay");
			if( rs.wasNull() ) {
				refresh_delay = DELAY_12_HOURS;
			}
			
			logger.debug("Current state lasteUpdate="+lastUpdateString+" activeRunStart="+activeRunStarted+" refresh_delay="+refresh_delay);
			stmt.close();
			
			Date now = new Date();
			Date last = Misc.parseDate(lastUpdateString);
			String nowString = Misc.formatDate(now);
			
			// with forceIfBefore Date, we compute
			// - nextRefreshMin: the earliest the datasource is to be updated because its freshess delay expired.
			// - staleNext: The date before which we expect any other datasource refresh to be invalid. (ingester seems inactive)
			Date nextRefreshMin = null;
			// A last update older than forceIfBefore is treated as no update, so nextRefreshMin
			// stays null and the early return below is skipped.
			if( forceIfBefore != null && last != null && last.before(forceIfBefore) ) {
				logger.debug("Forcing update since lastupdate ("+Misc.formatDate(last)+") < forceIfBefore ("+Misc.formatDate(forceIfBefore)+")");
				last = null;
			}
			if( last != null ) {
				nextRefreshMin = new Date(last.getTime()+refresh_delay*1000);
				logger.debug("Next refresh is "+Misc.formatDate(nextRefreshMin));
			}
			
			// 10% of the refresh delay bounds one update run. With the 43200 s default,
			// 43200*1000*10/100 = 4,320,000 ms (72 min); an update_started older than that is
			// taken as an abandoned lock.
			long maxUpdateTimeMS = refresh_delay * 1000l * 10L/100L; // 10% of fresh time.
			Date oldStarted = new Date( now.getTime() - maxUpdateTimeMS );
			Date staleNext = null;
			
			// staleNext is the later of oldStarted and forceIfBefore, so forcing also breaks any
			// lock taken before forceIfBefore.
			if( forceIfBefore == null || oldStarted.compareTo(forceIfBefore) >= 0 ) {
				staleNext = oldStarted;
			} else {
				staleNext = forceIfBefore;
			}
			String oldStartedString = Misc.formatDate(staleNext);
			logger.info("Now is "+Misc.formatDate(now)+" stale if before "+oldStartedString);
			
			// If no update needed, we return
			if( nextRefreshMin != null && !now.after(nextRefreshMin) ) {
				return false;
			}
			logger.debug("We need an update trying to lock");
			
			// Try to update the database to get the permission to refresh the datasource and activate that lock.
			// If last update, did fail to do the update then we second its lock.
			stmt = dbConn.prepareStatement(" UPDATE datasources SET update_started = ? WHERE url = ? AND (update_started IS NULL OR update_started < ?)");
			stmt.setString(1,nowString);
			stmt.setString(2,dsURL);
			stmt.setString(3, oldStartedString);
			boolean result = stmt.executeUpdate() > 0;
			logger.debug("Locked datasource update ? "+result);
			return result;
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			try {
				if( stmt != null ) {
				stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Update the database freshness data if the datasource was effectively refreshed.
	 * 
	 * @param dsURL String URL of the datasource declared in the database.
	 * @param updated boolean truth assertion and the datasource was refreshed, so its last refresh time can be updated.
	 * @throws IOException   
	 */
	public void updateDatasourceFreshness( String dsURL, boolean updated ) throws IOException  {
		String nowString = Misc.formatDate(new Date());
		logger.debug("Unlocking datasource "+dsURL);
		
		try {
			PreparedStatement stmt;
			// update_started is cleared either way; last_update moves only on success, so a failed
			// refresh stays due at the next check. An unknown URL updates no row and raises no
			// error.
			if( updated ) {
				// Update the last_update field.
				stmt = dbConn.prepareStatement(" UPDATE datasources SET update_started = null, last_update = ? WHERE url = ?");
				stmt.setString(1,nowString);
				stmt.setString(2,dsURL);
			} else {
				// Do not update the last_update field
				stmt = dbConn.prepareStatement(" UPDATE datasources SET update_started = null WHERE url = ?");
				stmt.setString(1,dsURL);
			}
			int updateCount = stmt.executeUpdate();
			logger.debug("Update successful ? "+updateCount);
			stmt.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

}
