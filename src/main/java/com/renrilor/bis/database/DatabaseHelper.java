/*
 * Stores and looks up StopDataV1 rows in a local SQLite file through one ORMLite DAO. The
 * constructor opens the helper and obtains the DAO, and the find, add, delete and list methods all
 * go through it. Every SQLException is printed and swallowed, so a failed query shows up as a null
 * return and a failed write has no effect.
 */
package com.renrilor.bis.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

	// The DB name and the version. Useful if we later want to make changes to the DB.
		private static final String DB_NAME = "BISDB.sqlite";
		/**
		 * Raising this value makes the platform call onUpgrade on an existing database file
		 * instead of onCreate.
		 */
		private static final int DB_VERSION = 1;
		
		/**
		 * Obtained only in the constructor and set back to null by close(), and every query method
		 * dereferences it, so a helper must not be used after close().
		 */
		private Dao<StopDataV1, Integer> stopDao = null;
		
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			initDao();
		}
		
		private void initDao() {
			if (stopDao == null) {
				try {
					stopDao = getDao(StopDataV1.class);
				} catch (SQLException e) {
					// If this fails the DAO stays null, and each later query method throws
					// NullPointerException.
					e.printStackTrace();
				}
			}
		}
		
		// CRUD methods

		public StopDataV1 findByStopCode(String code) {
			StopDataV1 data = null;
			
			try {
				QueryBuilder<StopDataV1, Integer> builder = stopDao.queryBuilder();
				Where<StopDataV1, Integer> where = builder.where();
				
				//building the where clause within that builder
				SelectArg selectArg = new SelectArg();
				// The code is bound as a LIKE argument with no added wildcards, so it matches the
				// whole stored value; any % or _ inside the code still act as wildcards, and
				// SQLite's LIKE ignores ASCII case.
				selectArg.setValue(code);
				where.like("stop_code", selectArg);
				
				PreparedQuery<StopDataV1> preparedQuery = builder.prepare();
				List<StopDataV1> dataList = stopDao.query(preparedQuery);
				
				// Only the first match is returned; null means either no match or a query error.
				if(dataList!=null && dataList.size() > 0) {
					data = dataList.get(0);
				}
				
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
			return data;
		}
		
		

		public void addStop(StopDataV1 data) {
			try {
				// Because id is a generated id, ORMLite fills it in on data after the insert.
				stopDao.create(data);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		
		public void deleteStop(StopDataV1 data) {
			try {
				stopDao.delete(data);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		
		public List<StopDataV1> getAllStops() {
			List<StopDataV1> stopList = null;
			try {
				// Stays null only when the query fails; an empty table gives an empty list.
				stopList = stopDao.queryForAll();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			return stopList;
		}
		
		
		public List<StopDataV1> findByStopName(String name) {
			List<StopDataV1> dataList = null;
			
			
			
			try {
				QueryBuilder<StopDataV1, Integer> builder = stopDao.queryBuilder();
				Where<StopDataV1, Integer> where = builder.where();
				
				//building the where clause within that builder
				SelectArg selectArg = new SelectArg();
				// Wrapping in % matches the name anywhere: main becomes %main% and also finds Main
				// Street. A null name becomes %null%.
				selectArg.setValue("%"+name+"%");
				where.like("stop_name", selectArg);
				
				PreparedQuery<StopDataV1> preparedQuery = builder.prepare();
				dataList = stopDao.query(preparedQuery);
				
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
			return dataList;
		}
		
		@Override
		public void close() {
			super.close();
			stopDao = null;
		}

		@Override
		public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
			 try {
		        		// Create tables if they don't already exist
		                TableUtils.createTableIfNotExists(connectionSource, StopDataV1.class);
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
				int oldVersion, int newVersion) {
			
		}
	
}
