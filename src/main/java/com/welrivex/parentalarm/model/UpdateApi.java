/*
 * Retrofit description of the update check, POSTing a JSON body relative to the configured base
 * URL.
 */
package com.welrivex.parentalarm.model;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Each call returns a CheckResult parsed by the client's Gson converter.
 */
public interface UpdateApi {
    @POST("IupdateAppVersion.do")
    Call<CheckResult> hasNewVersion(
            @Body Map<String,String> param
    );
}
