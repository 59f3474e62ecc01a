package com.ixdavan.common.webservices;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Retrofit service for the file uploads, relative to getURLWebServices(). Each upload goes to the
 * endpoint of the form it belongs to, with upload=true, and the raw response body comes back as a
 * String (scalars converter): {"id_image": ...} for Zendesk, {"file_name": ...} for a CV.
 */
public interface SSWebServicesInterface {

    @Multipart
    @POST("zendeskcontact")
    Call<String> ZendeskUpload(@Query("plateform") String plateform, @Query("upload") String upload, @Part MultipartBody.Part image);

    @Multipart
    @POST("jobs")
    Call<String> JobUpload(@Header("Cookie") String cookie, @Query("plateform") String plateform, @Query("upload") String upload, @Part MultipartBody.Part image);
}
