/*
 * ORMLite-mapped row for a stop with a generated id, name, code and coordinates. The bookmarked
 * flag has no DatabaseField, so it is not stored and reads back false from queries.
 */
package com.renrilor.bis.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class StopDataV1 {
		
		/**
		 * Assigned by the database on insert; it holds 0 until then.
		 */
		@DatabaseField(columnName = "id", generatedId = true)
		private int id;
				
		@DatabaseField(columnName="stop_name")
		private String name;
		
		@DatabaseField(columnName="stop_code")
		private String code;
		
		@DatabaseField(columnName="stop_latitude")
		private double latitude;	// latitude
		
		@DatabaseField(columnName="stop_longitude")
		private double longitude;	// longitude

		
		/**
		 * Both values are made non-negative before subtracting, so signs are dropped: a stored
		 * latitude of -8.5 against 9.0 gives |8.5 - 9.0| = 0.5, not 17.5.
		 */
		public double getLatitudeDifference(double d) {
			double d1 = latitude;
			double d2 = d;
			if(d1<0)
				d1 = 0- d1;
			if(d2<0)
				d2 = 0-d2;
			
			
			return  Math.abs(d1-d2);
		}
		
		/**
		 * Same magnitude-only comparison as getLatitudeDifference, applied to longitude.
		 */
		public double getLongitudeDifference(double d) {
			double d1 = longitude;
			double d2 = d;
			if(d1<0)
				d1 = 0- d1;
			if(d2<0)
				d2 = 0-d2;
			return Math.abs(d1-d2);
		}
	
	
		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
		
		private boolean bookmarked = false;

		public void setBookmarked(boolean yn) {
			bookmarked = yn;
		}
		
		public double getLatitude() {
			return latitude;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public double getLongitude() {
			return longitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		
		public String getName() {
			return name;
		}
		
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public boolean isBookmarked() {
			return bookmarked;
		}
}
