/*
 * Retrofit endpoint that fetches version.json relative to the configured base URL.
 */
package com.elnedor.okulaile.Models;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CheckUpdateService {
    @GET("version.json")
    Call<UpdateServiceResponse> getJson();
}
