/*
 * Retrofit interface for the mobile API, where every call hits one PHP endpoint and chooses its
 * operation through the action query parameter. Each GET passes the user id explicitly. All
 * methods are suspend functions, so callers run them inside coroutines, and body-typed calls throw
 * on HTTP errors. Some replies are typed models, while others come back as raw maps that callers
 * must read by key.
 */
package `in`.co.selvonex.app.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Stops Kotlin from emitting wildcard generic types for the Map bodies, which Retrofit rejects
 * when it resolves parameter types.
 */
@JvmSuppressWildcards
interface ApiService {
    @POST("mobile_api.php?action=auth_firebase")
    suspend fun authenticateWithGoogle(@Body payload: Map<String, String>): AuthResponse

    @POST("mobile_api.php?action=update_profile")
    suspend fun updateProfile(@Body payload: Map<String, String>): ApiResponse<Unit>

    /**
     * Retrofit omits null query values, so a null deviceId leaves device_id out of the URL.
     */
    @GET("mobile_api.php?action=bootstrap_app")
    suspend fun getBootstrapData(
        @Query("user_id") userId: Int,
        @Query("device_id") deviceId: String?
    ): BootstrapData

    /**
     * The reply is an untyped map, and Gson fills numbers in such maps as Double, so callers must
     * convert ids and counts.
     */
    @POST("mobile_api.php?action=submit_payment_reference")
    suspend fun submitPaymentReference(@Body payload: Map<String, Any>): Map<String, Any>

    @GET("mobile_api.php?action=course_workspace")
    suspend fun getCourseWorkspace(
        @Query("user_id") userId: Int,
        @Query("exam_id") examId: Int
    ): WorkspaceData

    @GET("mobile_api.php?action=stream_pdf")
    @Streaming
    suspend fun streamPdf(
        @Query("user_id") userId: Int,
        @Query("id") contentId: Int
    ): Response<ResponseBody>

    @GET("mobile_api.php?action=load_cbt_exam")
    suspend fun loadCbtExam(
        @Query("user_id") userId: Int,
        @Query("test_id") testId: Int
    ): CbtExamPayload

    @POST("mobile_api.php?action=save_cbt_progress")
    suspend fun saveCbtProgress(@Body payload: Map<String, Any>): ApiResponse<Unit>

    @POST("mobile_api.php?action=submit_cbt_exam")
    suspend fun submitCbtExam(@Body payload: Map<String, Any>): Map<String, Any>

    @GET("mobile_api.php?action=view_result")
    suspend fun viewResult(
        @Query("user_id") userId: Int,
        @Query("attempt_id") attemptId: Int
    ): ExamResultPayload

    @GET("mobile_api.php?action=chat_poll")
    suspend fun pollChat(
        @Query("user_id") userId: Int,
        @Query("last_id") lastId: Int
    ): ChatPollResponse

    @POST("mobile_api.php?action=chat_send")
    suspend fun sendChatMessage(@Body payload: Map<String, Any>): Map<String, Any>

    /**
     * The body map accepts only Int values.
     */
    @POST("mobile_api.php?action=create_razorpay_order")
    suspend fun createRazorpayOrder(@Body payload: Map<String, Int>): Map<String, Any>
}
