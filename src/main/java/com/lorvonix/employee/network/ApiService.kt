/*
 * Declares the HTTP contract the app uses to reach its backend. Each suspend method maps to one
 * relative endpoint, and Retrofit builds the request, runs it and decodes the body into the
 * declared response type. Login is the only call with no Authorization parameter; every other
 * method takes the header value as its first argument and sends it unchanged. Most calls fall into
 * three shapes: list methods that take a page number plus optional filters, detail methods that
 * fetch one record by a required id, and lookup calls that narrow their results by a numeric
 * parent id.
 */
package com.lorvonix.employee.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app never implements this interface; Retrofit's create builds it from a configured Retrofit
 * instance. That instance supplies the base URL that these slash-less paths resolve against and
 * the converter that decodes each body. Every method is suspend and returns the body type itself
 * rather than a Response wrapper, so a non-2xx status is thrown at the call site as an
 * HttpException and a transport failure as an IOException. Callers must catch both, because there
 * is no status value to inspect.
 */
interface ApiService {
    /**
     * The request object is serialized by the configured converter and sent as the POST body. No
     * header is attached, so this call works without any token.
     */
    @POST("api/login.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * The dashboard calls send no query parameters, so the header value is the only input they
     * give the server. They differ only in the path and in the class the body is decoded into.
     */
    @GET("api/database_dashboard.php")
    suspend fun getDatabaseDashboard(@Header("Authorization") token: String): DatabaseDashboardResponse

    @GET("api/appointment_dashboard.php")
    suspend fun getAppointmentDashboard(@Header("Authorization") token: String): AppointmentDashboardResponse

    @GET("api/files_dashboard.php")
    suspend fun getFilesDashboard(@Header("Authorization") token: String): FilesDashboardResponse

    @GET("api/partner_dashboard.php")
    suspend fun getPartnerDashboard(@Header("Authorization") token: String): PartnerDashboardResponse

    /**
     * This lookup takes no filter. The location lookups below take a single required parent id.
     */
    @GET("api/get_states.php")
    suspend fun getStates(@Header("Authorization") token: String): StatesResponse

    /**
     * stateId is a non-null Int, so it is always sent; for example, stateId = 7 produces
     * ?state_id=7. There is no way to leave it out.
     */
    @GET("api/get_locations.php")
    suspend fun getLocations(
        @Header("Authorization") token: String,
        @Query("state_id") stateId: Int
    ): LocationsResponse

    /**
     * This has the same shape as getLocations, but it is keyed by location_id and decodes into its
     * own response type.
     */
    @GET("api/get_sub_locations.php")
    suspend fun getSubLocations(
        @Header("Authorization") token: String,
        @Query("location_id") locationId: Int
    ): SubLocationsResponse

    /**
     * It uses the same state_id key as getLocations but calls a different path and decodes
     * BranchLocationsResponse, so the two calls cannot stand in for each other.
     */
    @GET("api/get_branch_locations.php")
    suspend fun getBranchLocations(
        @Header("Authorization") token: String,
        @Query("state_id") stateId: Int
    ): BranchLocationsResponse

    /**
     * Retrofit drops any nullable query argument that is null from the URL, so only the filters
     * the caller sets reach the server. page defaults to 1 and is always sent. Parameters are
     * appended in declaration order and URL-encoded. For example, getSalList(token, page = 2,
     * search = "ab", callingStatus = 3) requests ?page=2&search=ab&calling_status=3. The date
     * strings pass through exactly as given, with no format check here.
     */
    @GET("api/sal_list.php")
    suspend fun getSalList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("gross_salary") grossSalary: Int? = null,
        @Query("net_salary") netSalary: Int? = null,
        @Query("company_type") companyType: Int? = null,
        @Query("salary_payment_type") salaryPaymentType: Int? = null,
        @Query("salary_designation") salaryDesignation: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null
    ): SalListResponse

    /**
     * Several Kotlin names differ from their keys: industry is sent as senp_industry_name and
     * business as senp_business_name, for instance. The annotation string is what the server
     * receives. Renaming a parameter leaves the request unchanged, though any caller that passes
     * it by name must be updated.
     */
    @GET("api/senp_list.php")
    suspend fun getSenpList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("vintage_year") vintageYear: Int? = null,
        @Query("gross_turnover") grossTurnover: Int? = null,
        @Query("senp_industry_name") industry: Int? = null,
        @Query("senp_business_name") business: Int? = null,
        @Query("senp_company_type") companyType: Int? = null,
        @Query("senp_segment_type") segmentType: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null
    ): SenpListResponse

    /**
     * date_from/date_to and callback_date_from/callback_date_to are separate key pairs. Setting
     * one range sends nothing for the other.
     */
    @GET("api/edu_list.php")
    suspend fun getEduList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("callback_date_from") callbackDateFrom: String? = null,
        @Query("callback_date_to") callbackDateTo: String? = null,
        @Query("institute") institute: Int? = null,
        @Query("students") students: Int? = null,
        @Query("company_type") companyType: Int? = null
    ): EduListResponse

    /**
     * country and gross_salary are sent as decimal text of the Int values, and page again defaults
     * to 1.
     */
    @GET("api/nri_list.php")
    suspend fun getNriList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("country") country: Int? = null,
        @Query("gross_salary") grossSalary: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null
    ): NriListResponse

    /**
     * Unlike the other plain list calls, page has no default here, so every caller must pass it.
     * sepTypeProfessional is a String, while the doctor and year-of-passing filters are Int
     * values.
     */
    @GET("api/sep_list.php")
    suspend fun getSepList(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("sep_type_professional") sepTypeProfessional: String? = null,
        @Query("doctor_qualification") doctorQualification: Int? = null,
        @Query("doctor_year_pass") doctorYearPass: Int? = null,
        @Query("doctor_specialisation") doctorSpecialisation: Int? = null,
        @Query("ca_year_pass") caYearPass: Int? = null
    ): SepListResponse

    /**
     * Detail calls take a non-null id, sent as ?id=. Each detail path decodes into its own
     * response class, so changing the path without changing the return type breaks decoding.
     */
    @GET("api/sal_detail.php")
    suspend fun getSalDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): SalDetailResponse

    @GET("api/senp_detail.php")
    suspend fun getSenpDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): SenpDetailResponse

    /**
     * This call uses the key industry_id, which is distinct from the senp_industry_name key that
     * the SENP list calls use for their industry filter.
     */
    @GET("api/get_senp_business.php")
    suspend fun getSenpBusinessOptions(
        @Header("Authorization") token: String,
        @Query("industry_id") industryId: Int
    ): SenpBusinessResponse

    @GET("api/edu_detail.php")
    suspend fun getEduDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): EduDetailResponse

    @GET("api/nri_detail.php")
    suspend fun getNriDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): NriDetailResponse

    /**
     * This follows the same pattern as the other detail calls: one required id query plus the
     * header.
     */
    @GET("api/sep_detail.php")
    suspend fun getSepDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): SepDetailResponse

    // ==================== Calling Status ====================

    @GET("api/get_calling_sub_status.php")
    suspend fun getCallingSubStatus(
        @Header("Authorization") token: String,
        @Query("calling_status_id") callingStatusId: Int
    ): SalDetailResponse

    /**
     * Both the header and the body are required. The request object is serialized as the POST
     * body, and the reply is decoded into SimpleResponse.
     */
    @POST("api/update_calling_status.php")
    suspend fun updateCallingStatus(
        @Header("Authorization") token: String,
        @Body request: UpdateCallingStatusRequest
    ): SimpleResponse

    /**
     * This has the same header-plus-body shape as updateCallingStatus, but its reply decodes into
     * SaveCallLogResponse, so the two results are handled separately.
     */
    @POST("api/save_call_log.php")
    suspend fun saveCallLog(
        @Header("Authorization") token: String,
        @Body request: SaveCallLogRequest
    ): SaveCallLogResponse

    // ==================== Appointment Activities ====================

    @GET("api/appointment_sal_list.php")
    suspend fun getAppointmentSalList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("gross_salary") grossSalary: Int? = null,
        @Query("net_salary") netSalary: Int? = null,
        @Query("company_type") companyType: Int? = null,
        @Query("salary_payment_type") salaryPaymentType: Int? = null,
        @Query("salary_designation") salaryDesignation: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("sub_location") subLocation: Int? = null
    ): AppointmentSalListResponse

    /**
     * The appointment detail calls mirror the plain detail calls: a required id query and their
     * own response class.
     */
    @GET("api/appointment_sal_detail.php")
    suspend fun getAppointmentSalDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): AppointmentSalDetailResponse

    /**
     * Each appointment list call carries the filter keys of its plain counterpart plus state,
     * location and sub_location. All three are nullable and are omitted when null.
     */
    @GET("api/appointment_senp_list.php")
    suspend fun getAppointmentSenpList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("vintage_year") vintageYear: Int? = null,
        @Query("gross_turnover") grossTurnover: Int? = null,
        @Query("senp_industry_name") industry: Int? = null,
        @Query("senp_business_name") business: Int? = null,
        @Query("senp_company_type") companyType: Int? = null,
        @Query("senp_segment_type") segmentType: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("sub_location") subLocation: Int? = null
    ): AppointmentSenpListResponse

    @GET("api/appointment_senp_detail.php")
    suspend fun getAppointmentSenpDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): AppointmentSenpDetailResponse

    /**
     * Besides the appointment location keys, this takes the same institute, students and
     * company_type filters as getEduList. It has no callback date range.
     */
    @GET("api/appointment_edu_list.php")
    suspend fun getAppointmentEduList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("sub_location") subLocation: Int? = null,
        @Query("institute") institute: Int? = null,
        @Query("students") students: Int? = null,
        @Query("company_type") companyType: Int? = null
    ): AppointmentEduListResponse

    @GET("api/appointment_edu_detail.php")
    suspend fun getAppointmentEduDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): AppointmentEduDetailResponse

    /**
     * Each filter here is nullable with a null default, so a call that passes only the header
     * sends no query parameters at all.
     */
    @GET("api/appointment_nri_list.php")
    suspend fun getAppointmentNriList(
        @Header("Authorization") token: String,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("country") country: Int? = null,
        @Query("gross_salary") grossSalary: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("sub_location") subLocation: Int? = null
    ): AppointmentNriListResponse

    @GET("api/appointment_nri_detail.php")
    suspend fun getAppointmentNriDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): AppointmentNriDetailResponse

    /**
     * This mirrors getSepList plus the location keys. Unlike getSepList, page here defaults to 1.
     */
    @GET("api/appointment_sep_list.php")
    suspend fun getAppointmentSepList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("pincode") pincode: String? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("sub_location") subLocation: Int? = null,
        @Query("sep_type_professional") sepTypeProfessional: String? = null,
        @Query("doctor_qualification") doctorQualification: Int? = null,
        @Query("doctor_year_pass") doctorYearPass: Int? = null,
        @Query("doctor_specialisation") doctorSpecialisation: Int? = null,
        @Query("ca_year_pass") caYearPass: Int? = null
    ): AppointmentSepListResponse

    @GET("api/appointment_sep_detail.php")
    suspend fun getAppointmentSepDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): AppointmentSepDetailResponse

    /**
     * The status id is sent under the appt_status_id key, and the reply decodes into its own
     * response type rather than the calling-status one.
     */
    @GET("api/get_appointment_sub_status.php")
    suspend fun getAppointmentSubStatus(
        @Header("Authorization") token: String,
        @Query("appt_status_id") apptStatusId: Int
    ): AppointmentSubStatusResponse

    // ==================== Partners Activities ====================

    @GET("api/partners_active_list.php")
    suspend fun getPartnersActiveList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("partner_type") partnerType: Int? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("calling_date_from") callingDateFrom: String? = null,
        @Query("calling_date_to") callingDateTo: String? = null,
        @Query("callback_date_from") callbackDateFrom: String? = null,
        @Query("callback_date_to") callbackDateTo: String? = null,
        @Query("created_by") createdBy: String? = null,
        @Query("name") name: String? = null,
        @Query("mobile") mobile: String? = null
    ): PartnerListResponse

    /**
     * Neither page nor search has a default, so callers must name both. Passing null for search
     * omits the key and requests the page unfiltered.
     */
    @GET("api/partners_inactive_list.php")
    suspend fun getPartnersInactiveList(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("search") search: String?
    ): PartnerListResponse

    /**
     * This uses the same calling_status_id key as getCallingSubStatus but a separate path and
     * response class.
     */
    @GET("api/get_partner_calling_sub_status.php")
    suspend fun getPartnerCallingSubStatus(
        @Header("Authorization") token: String,
        @Query("calling_status_id") callingStatusId: Int
    ): PartnerCallingSubStatusResponse

    /**
     * The id is required, and the reply decodes into PartnerDetailResponse.
     */
    @GET("api/partner_detail.php")
    suspend fun getPartnerDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): PartnerDetailResponse

    // ==================== Files Sal Activities ====================

    @GET("api/files_sal_list.php")
    suspend fun getFilesSalList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("bank") bank: Int? = null,
        @Query("product") product: Int? = null,
        @Query("status_filter") statusFilter: Int? = null
    ): FilesSalListResponse

    /**
     * The files list calls share the keys page, search, bank, product and status_filter. Each of
     * their detail calls takes just the required id.
     */
    @GET("api/files_sal_detail.php")
    suspend fun getFilesSalDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): FilesSalDetailResponse

    // ==================== Files Senp Activities ====================

    @GET("api/files_senp_list.php")
    suspend fun getFilesSenpList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("bank") bank: Int? = null,
        @Query("product") product: Int? = null,
        @Query("status_filter") statusFilter: Int? = null
    ): FilesSenpListResponse

    /**
     * This has the same id-only shape, decoded into FilesSenpDetailResponse.
     */
    @GET("api/files_senp_detail.php")
    suspend fun getFilesSenpDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): FilesSenpDetailResponse

    // ==================== Files Edu Activities ====================

    @GET("api/files_edu_list.php")
    suspend fun getFilesEduList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("bank") bank: Int? = null,
        @Query("product") product: Int? = null,
        @Query("status_filter") statusFilter: Int? = null
    ): FilesEduListResponse

    /**
     * This has the same id-only shape, decoded into FilesEduDetailResponse.
     */
    @GET("api/files_edu_detail.php")
    suspend fun getFilesEduDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): FilesEduDetailResponse

    // ==================== Files NRI Activities ====================

    @GET("api/files_nri_list.php")
    suspend fun getFilesNriList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("bank") bank: Int? = null,
        @Query("product") product: Int? = null,
        @Query("status_filter") statusFilter: Int? = null
    ): FilesNriListResponse

    /**
     * This has the same id-only shape, decoded into FilesNriDetailResponse.
     */
    @GET("api/files_nri_detail.php")
    suspend fun getFilesNriDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): FilesNriDetailResponse

    // ==================== Files SEP (Professional) Activities ====================

    @GET("api/files_sep_list.php")
    suspend fun getFilesSepList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("bank") bank: Int? = null,
        @Query("product") product: Int? = null,
        @Query("status_filter") statusFilter: Int? = null
    ): FilesSepListResponse

    /**
     * This has the same id-only shape, decoded into FilesSepDetailResponse.
     */
    @GET("api/files_sep_detail.php")
    suspend fun getFilesSepDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int
    ): FilesSepDetailResponse

    // ==================== Data Activities ====================

    @GET("api/agent_data_dashboard.php")
    suspend fun getAgentDataDashboard(@Header("Authorization") token: String): AgentDataDashboardResponse

    /**
     * This list names its first date range calling_date_from/calling_date_to rather than
     * date_from/date_to. It also filters by agent_type, agent_name and company_name.
     */
    @GET("api/agent_data_list.php")
    suspend fun getAgentDataList(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("search") search: String? = null,
        @Query("agent_type") agentType: Int? = null,
        @Query("state") state: Int? = null,
        @Query("location") location: Int? = null,
        @Query("calling_status") callingStatus: Int? = null,
        @Query("calling_sub_status") callingSubStatus: Int? = null,
        @Query("calling_date_from") callingDateFrom: String? = null,
        @Query("calling_date_to") callingDateTo: String? = null,
        @Query("callback_date_from") callbackDateFrom: String? = null,
        @Query("callback_date_to") callbackDateTo: String? = null,
        @Query("agent_name") agentName: String? = null,
        @Query("company_name") companyName: String? = null
    ): AgentDataListResponse

    /**
     * id is always sent, while source is sent only when non-null. With the default, the request
     * carries the id alone.
     */
    @GET("api/agent_data_detail.php")
    suspend fun getAgentDataDetail(
        @Header("Authorization") token: String,
        @Query("id") id: Int,
        @Query("source") source: String? = null
    ): AgentDataDetailResponse
}
