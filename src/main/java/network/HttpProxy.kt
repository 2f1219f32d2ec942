package network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/** Retrofit calls on a full url with the caller's headers; the body is read raw. */
interface HttpProxy {
    @GET
    fun get(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @POST
    fun postBody(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun postForm(@Url url: String, @HeaderMap headers: Map<String, String>, @FieldMap fields: Map<String, String>): Call<ResponseBody>
}
