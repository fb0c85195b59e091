/*
 * Sends every request the app makes to the daycare service through one shared RestTemplate. The
 * get and post helpers join the path to the base URL, attach the credential headers from
 * getHeaders and let RestTemplate map the answer to the requested type. Only uploadImage and
 * downloadVideo build their requests by hand. registerDevice is the one call that writes
 * credentials back into AppSettings, so calls made before it carry at most the account guid. Each
 * sync call sends the last stored response time of its own section, so the service can answer
 * relative to that time.
 */
package com.zenvatra.daycarechannelbase;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.zenvatra.daycarechannelbase.service.mapping.ActivitiesResponse;
import com.zenvatra.daycarechannelbase.service.mapping.AddAbsenseRequest;
import com.zenvatra.daycarechannelbase.service.mapping.AddParentMessageRequest;
import com.zenvatra.daycarechannelbase.service.mapping.AttendanceResponse;
import com.zenvatra.daycarechannelbase.service.mapping.CheckInRequest;
import com.zenvatra.daycarechannelbase.service.mapping.ClassSchedulesResponse;
import com.zenvatra.daycarechannelbase.service.mapping.ConfirmMessageReadRequest;
import com.zenvatra.daycarechannelbase.service.mapping.DailyFormsResponse;
import com.zenvatra.daycarechannelbase.service.mapping.FeedsResponse;
import com.zenvatra.daycarechannelbase.service.mapping.InvoicesResponse;
import com.zenvatra.daycarechannelbase.service.mapping.ParentMessagesResponse;
import com.zenvatra.daycarechannelbase.service.mapping.PickupsResponse;
import com.zenvatra.daycarechannelbase.service.mapping.RegisterParentResponse;
import com.zenvatra.daycarechannelbase.service.mapping.RequestsResponse;
import com.zenvatra.daycarechannelbase.service.mapping.TextMessagesResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the daycare's web service. Every URL is the service URL stored in AppSettings, read on
 * each call, followed by the method's name. Every call carries the stored credentials as the
 * AccountId, AuthToken and UserToken headers. RestTemplate's default error handling applies: a
 * 4xx answer throws HttpClientErrorException, a 5xx answer HttpServerErrorException.
 */
@SuppressWarnings("rawtypes")
public class ApiClient {

	/**
	 * Created lazily by getInstance; the synchronized getter keeps it to a single instance across
	 * threads.
	 */
	private static ApiClient instance;

	private RestTemplate restTemplate;

	private ApiClient() {
		restTemplate = new RestTemplate();
		// This list replaces RestTemplate's default converters. The order matters because the
		// first converter that accepts a type and media type is used. Jackson reads and writes the
		// JSON bodies and response classes, the String converter handles plain text, and the form
		// converter writes the multipart body in uploadImage.
		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		converters.add(new MappingJacksonHttpMessageConverter());
		converters.add(new StringHttpMessageConverter());
		converters.add(new FormHttpMessageConverter());
		restTemplate.setMessageConverters(converters);
	}

	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	private String getUrl(String path) {
		// This is plain concatenation with nothing inserted between the parts: a base ending in a
		// slash plus getFeeds gives base/getFeeds. The base is read on every call, so a changed
		// service URL applies from the next request on.
		return AppSettings.getInstance().getServiceUrl() + path;
	}

	/**
	 * The stored credentials. Before registration stored an account id, the account guid stands
	 * for it; values not stored yet are left out.
	 */
	private HttpHeaders getHeaders() {
		AppSettings settings = AppSettings.getInstance();
		// getAccountId never returns null, so calling isEmpty is fine here. The guid may be null
		// before one is stored, and the isEmpty check below then leaves the header out.
		String accountId = settings.getAccountId().isEmpty() ? settings.getGuid() : settings.getAccountId();
		HttpHeaders headers = new HttpHeaders();
		if (!TextUtils.isEmpty(accountId)) {
			headers.set("AccountId", accountId);
		}
		if (!TextUtils.isEmpty(settings.getAuthToken())) {
			headers.set("AuthToken", settings.getAuthToken());
		}
		if (!TextUtils.isEmpty(settings.getUserToken())) {
			headers.set("UserToken", settings.getUserToken());
		}
		return headers;
	}

	private <T> ResponseEntity<T> get(String path, Class<T> responseType, Object... uriVariables) {
		// uriVariables fill the path's placeholders in order and are URL-encoded. For example,
		// getDailyForms called for child 42 ends in childId=42. The GET request carries only
		// headers and no body.
		return restTemplate.exchange(getUrl(path), HttpMethod.GET, new HttpEntity<Void>(getHeaders()), responseType, uriVariables);
	}

	/**
	 * Posts the body as JSON.
	 */
	private <T> ResponseEntity<T> post(String path, Object body, Class<T> responseType) {
		HttpHeaders headers = getHeaders();
		// Setting JSON as the content type makes the Jackson converter serialise the body, whether
		// it is a map or a request object.
		headers.setContentType(MediaType.APPLICATION_JSON);
		return restTemplate.exchange(getUrl(path), HttpMethod.POST, new HttpEntity<Object>(body, headers), responseType);
	}

	// A sync time not stored yet is sent empty, which asks for everything.
	private String since(String responseTime) {
		return responseTime == null ? "" : responseTime;
	}

	// ----------------- Registration ---------

	public ResponseEntity<LinkedHashMap> requestVerificationNumber(String phoneNumber) {
		// A LinkedHashMap keeps insertion order, so the JSON fields are written in the order they
		// are put.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("phoneNumber", phoneNumber);
		return post("requestVerificationNumber", body, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> getRegistrationEssentials(String phoneNumber, String verificationNumber, boolean forceRegister) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("phoneNumber", phoneNumber);
		body.put("verificationNumber", verificationNumber);
		body.put("forceRegister", forceRegister);
		return post("getRegistrationEssentials", body, LinkedHashMap.class);
	}

	/**
	 * Registers this device. The service issues the credentials in the AuthToken, UserToken and
	 * AccountId response headers; they are stored for every later call. Without an AccountId
	 * header the account guid is the account id.
	 */
	public ResponseEntity<RegisterParentResponse> registerDevice(String userId, String phoneNumber, int verificationNumber, boolean forceRegister) {
		AppSettings settings = AppSettings.getInstance();
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("userId", userId);
		body.put("phoneNumber", phoneNumber);
		body.put("verificationNumber", verificationNumber);
		body.put("forceRegister", forceRegister);
		// The guid and push token are taken from AppSettings; if either was never stored, it is
		// sent as null.
		body.put("guid", settings.getGuid());
		body.put("pushToken", settings.getGcmToken());
		ResponseEntity<RegisterParentResponse> response = post("registerDevice", body, RegisterParentResponse.class);
		// Credentials are stored only for a 200 answer. 4xx and 5xx answers throw before reaching
		// this point. Any other status returns the response and leaves the stored credentials
		// unchanged.
		if (response.getStatusCode() == HttpStatus.OK) {
			HttpHeaders headers = response.getHeaders();
			// getFirst gives null for a missing header. Storing null through SharedPreferences
			// removes the key, so the getter then returns null and getHeaders leaves that header
			// out.
			settings.setAuthToken(headers.getFirst("AuthToken"));
			settings.setUserToken(headers.getFirst("UserToken"));
			String accountId = headers.getFirst("AccountId");
			// After a successful registration the account id is never left empty, unless no guid
			// is stored either.
			settings.setAccountId(TextUtils.isEmpty(accountId) ? settings.getGuid() : accountId);
		}
		return response;
	}

	public ResponseEntity<RegisterParentResponse> getRegistrationDetails() {
		return get("getRegistrationDetails", RegisterParentResponse.class);
	}

	/**
	 * Sends this install's push registration id.
	 */
	public ResponseEntity<LinkedHashMap> registerToken(String token) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("token", token);
		return post("registerToken", body, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> resetDevice() {
		// An empty map is posted, which Jackson writes as an empty JSON object.
		return post("resetDevice", new LinkedHashMap<String, Object>(), LinkedHashMap.class);
	}

	// ----------------- Syncs ---------

	public ResponseEntity<FeedsResponse> getFeeds() {
		// Each section keeps its own sync time in AppSettings, so feeds, activities and the other
		// sections advance independently; this class only reads those times.
		return get("getFeeds?since={since}", FeedsResponse.class, since(AppSettings.getInstance().getFeedsResponseTime()));
	}

	public ResponseEntity<ActivitiesResponse> getActivities() {
		return get("getActivities?since={since}", ActivitiesResponse.class, since(AppSettings.getInstance().getLastResponseTime()));
	}

	public ResponseEntity<RequestsResponse> getRequests() {
		return get("getRequests?since={since}", RequestsResponse.class, since(AppSettings.getInstance().getRequestsResponseTime()));
	}

	public ResponseEntity<TextMessagesResponse> getTextMessages() {
		return get("getTextMessages?since={since}", TextMessagesResponse.class, since(AppSettings.getInstance().getTextMessagesResponseTime()));
	}

	public ResponseEntity<ParentMessagesResponse> getParentMessages() {
		return get("getParentMessages?since={since}", ParentMessagesResponse.class, since(AppSettings.getInstance().getParentMessagesResponseTime()));
	}

	public ResponseEntity<PickupsResponse> getPickups() {
		return get("getPickups?since={since}", PickupsResponse.class, since(AppSettings.getInstance().getPickupsResponseTime()));
	}

	public ResponseEntity<InvoicesResponse> getInvoices() {
		return get("getInvoices?since={since}", InvoicesResponse.class, since(AppSettings.getInstance().getInvoicesResponseTime()));
	}

	public ResponseEntity<ClassSchedulesResponse> getClassSchedules() {
		return get("getClassSchedules?since={since}", ClassSchedulesResponse.class, since(AppSettings.getInstance().getSchedulesResponseTime()));
	}

	/**
	 * @param month 1 to 12
	 */
	public ResponseEntity<AttendanceResponse> getAttendance(int year, int month) {
		// Unlike the syncs, attendance is requested per month with no since time, so every call
		// asks for a whole month rather than for changes.
		return get("getAttendance?year={year}&month={month}", AttendanceResponse.class, year, month);
	}

	/**
	 * @param month 1 to 12
	 */
	public ResponseEntity<LinkedHashMap> getNutrition(int year, int month) {
		return get("getNutrition?year={year}&month={month}", LinkedHashMap.class, year, month);
	}

	public ResponseEntity<LinkedHashMap> getRegulations() {
		return get("getRegulations", LinkedHashMap.class);
	}

	/**
	 * @param startDate "dd-MM-yyyy"
	 * @param childId the server's child id
	 */
	public ResponseEntity<DailyFormsResponse> getDailyForms(String startDate, int childId) {
		// startDate is passed on as given; nothing here checks its format.
		return get("getDailyForms?startDate={startDate}&childId={childId}", DailyFormsResponse.class, startDate, childId);
	}

	// ----------------- Actions ---------

	public ResponseEntity<LinkedHashMap> joinActivity(int childId, int activityId, boolean isJoining) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("childId", childId);
		body.put("activityId", activityId);
		body.put("isJoining", isJoining);
		return post("joinActivity", body, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> rateActivity(int childId, int activityId, float rating) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("childId", childId);
		body.put("activityId", activityId);
		body.put("rating", rating);
		return post("rateActivity", body, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> childAbsence(String date, int childId, boolean isGoing) {
		// Request objects are serialised by Jackson, so their field names become the JSON keys.
		AddAbsenseRequest request = new AddAbsenseRequest();
		request.childAbsenceDate = date;
		request.childId = childId;
		request.isGoing = isGoing;
		return post("childAbsence", request, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> checkIn(boolean dropping, int[] childIds) {
		CheckInRequest request = new CheckInRequest();
		// The int array is written as a JSON array of child ids.
		request.childIds = childIds;
		request.dropping = dropping;
		return post("checkIn", request, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> addParentMessage(String comments, int[] childIds, int parentMessageItemId) {
		AddParentMessageRequest request = new AddParentMessageRequest();
		request.childIds = childIds;
		request.comments = comments;
		request.parentMessageItemId = parentMessageItemId;
		return post("addParentMessage", request, LinkedHashMap.class);
	}

	/**
	 * @param ids childDeviceTextMessageIds of the messages read
	 */
	public ResponseEntity<LinkedHashMap> confirmMessageRead(int[] ids) {
		ConfirmMessageReadRequest request = new ConfirmMessageReadRequest();
		request.ids = ids;
		return post("confirmMessageRead", request, LinkedHashMap.class);
	}

	/**
	 * Adds (contactId 0) or changes a contact; the answer's "id" is the contact's id. A null
	 * birth value is not given.
	 */
	public ResponseEntity<LinkedHashMap> editProfile(int contactId, String firstName, String lastName, Integer birthDay, Integer birthMonth,
			Integer birthYear, String email, boolean removeLink, String cellPhone) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("contactId", contactId);
		body.put("firstName", firstName);
		body.put("lastName", lastName);
		body.put("birthDay", birthDay);
		body.put("birthMonth", birthMonth);
		body.put("birthYear", birthYear);
		body.put("email", email);
		body.put("removeLink", removeLink);
		body.put("cellPhone", cellPhone);
		return post("editProfile", body, LinkedHashMap.class);
	}

	/**
	 * The answer's "value" is the new PIN.
	 */
	public ResponseEntity<LinkedHashMap> requestPin(int contactId) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("contactId", contactId);
		return post("requestPin", body, LinkedHashMap.class);
	}

	public ResponseEntity<LinkedHashMap> removePin(int contactId) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("contactId", contactId);
		return post("removePin", body, LinkedHashMap.class);
	}

	/**
	 * Uploads the JPEG image at the local path as multipart form data (contactId, childId, file).
	 *
	 * @param childId 0 for a contact's image
	 * @return the answer's body, or null when the answer is not OK
	 */
	public Object uploadImage(int contactId, int childId, String localPath) {
		HttpHeaders imageHeaders = new HttpHeaders();
		imageHeaders.setContentType(MediaType.IMAGE_JPEG);
		// The multipart body is a LinkedMultiValueMap of parts: the two ids as text parts, and the
		// file as a part with its own JPEG content type.
		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
		parts.add("contactId", String.valueOf(contactId));
		parts.add("childId", String.valueOf(childId));
		// FileSystemResource reads the file when the request body is written, so the path must
		// exist at that moment. The part takes its filename from the resource.
		parts.add("file", new HttpEntity<FileSystemResource>(new FileSystemResource(localPath), imageHeaders));

		HttpHeaders headers = getHeaders();
		// The multipart content type selects the form converter for the whole body; getHeaders
		// supplies the same credentials as on every other call.
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		ResponseEntity<LinkedHashMap> response = restTemplate.exchange(getUrl("uploadImage"), HttpMethod.POST,
				new HttpEntity<MultiValueMap<String, Object>>(parts, headers), LinkedHashMap.class);
		// Error statuses still throw; the null return covers only other statuses that are not OK,
		// such as 201 or 204.
		return response.getStatusCode() == HttpStatus.OK ? response.getBody() : null;
	}

	/**
	 * Downloads a video into the app's movies folder on external storage, where players and
	 * share targets can read it.
	 *
	 * @param link the media's link, relative to the service or absolute
	 * @return the file's Uri
	 */
	public Uri downloadVideo(String link) {
		// The file is named after the URL's last path segment, so downloading another link with
		// the same last segment overwrites the earlier file.
		String url = AppUtils.getFullUrl(link);
		final File file = new File(DaycareApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES),
				Uri.parse(url).getLastPathSegment());
		final HttpHeaders headers = getHeaders();
		// execute takes no HttpEntity, so this callback copies the credential headers onto the raw
		// request. The headers are read once, before the request starts.
		RequestCallback requestCallback = new RequestCallback() {
			@Override
			public void doWithRequest(ClientHttpRequest request) throws IOException {
				request.getHeaders().putAll(headers);
			}
		};
		ResponseExtractor<File> responseExtractor = new ResponseExtractor<File>() {
			@Override
			public File extractData(ClientHttpResponse response) throws IOException {
				// The body is streamed straight to the file without being held in memory;
				// FileCopyUtils closes both streams when done.
				FileCopyUtils.copy(response.getBody(), new FileOutputStream(file));
				return file;
			}
		};
		restTemplate.execute(url, HttpMethod.GET, requestCallback, responseExtractor);
		// This line is reached only after the download has finished; a failed request throws, and
		// no Uri is returned.
		return Uri.fromFile(file);
	}
}
