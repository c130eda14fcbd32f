/*
 * Process-wide holder of one DatabaseHelper: initialize creates it on the first call and ignores
 * later ones, and getInstance returns null until initialize has run.
 */
package com.renrilor.bis.database;

import android.content.Context;

public class DatabaseManager {
		
		static private DatabaseManager instance;
		
		static public void initialize(Context ctx) {
			if (null == instance) {
				instance = new DatabaseManager(ctx);
			}
		}
		
		// getter
		static public DatabaseManager getInstance() {
			return instance;
		}
	
		private final DatabaseHelper helper;
		
		private DatabaseManager(Context ctx) {
			helper = new DatabaseHelper(ctx);
		}
		

		
		public DatabaseHelper getHelper() {
			return helper;
		}

		
	}
