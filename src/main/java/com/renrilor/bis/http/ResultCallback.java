package com.renrilor.bis.http;

import android.net.NetworkInfo;

/**
 * ApiRequestTask uses T = String. Every method here runs on the main thread, called from
 * onPreExecute or onPostExecute.
 */
public interface ResultCallback<T>{
		/**
         * Called when the download is completed successfully, or with null values
         * when there is no usable network connection.
         *
         * @param response the response body
         * @param requestUrl the requested URL
         * @param postParams the posted parameters, or null
         */
        void onSuccess(T response, T requestUrl, T postParams);


        /**
         * Called if the download fails.
         *
         * @param errorMessage a textual representation of an error condition
         */
        void onFailure(T errorMessage);

        /**
         * Returns NetworkInfo regarding the current network status
         *
         * @return information about the current network status
         */
		NetworkInfo getNetworkInfo();

        /**
         * Called when the async task is finished (in either case of success or failure)
         */
        void onFinished();
	}
