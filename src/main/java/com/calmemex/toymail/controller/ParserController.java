/*
 * Turns JSON response bodies into typed response objects, one method per response class, each
 * building a default Gson and mapping the whole string onto that class. The methods share no state
 * and can be called in any order. Any exception thrown while parsing is printed and swallowed, so
 * every method returns null on failure and callers must check for null before reading fields.
 */
package com.calmemex.toymail.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calmemex.toymail.response.CreateKidResponse;
import com.calmemex.toymail.response.CreateToyResponse;
import com.calmemex.toymail.response.FriendInvitesResponse;
import com.calmemex.toymail.response.GenericResponse;
import com.calmemex.toymail.response.GetKidsResponse;
import com.calmemex.toymail.response.GetMyFriendsResponse;
import com.calmemex.toymail.response.GetToymailResponse;
import com.calmemex.toymail.response.GetToymailsResponse;
import com.calmemex.toymail.response.GetToysResponse;
import com.calmemex.toymail.response.GetUserProfileResponse;
import com.calmemex.toymail.response.LoginResponse;
import com.calmemex.toymail.response.SearchUsersResponse;
import com.calmemex.toymail.response.ToySettingsResponse;

/**
 * Holds no fields, so one instance can serve every response type.
 */
public class ParserController {
	
	
	/**
	 * Parses the JSON body response of a login request to an object.
	 * 
	 * @param jsonString										The login body response.
	 * @return                                              A LoginResponse object.
	 */
	public LoginResponse parseLoginResponse(String jsonString) {
		// Stays null if Gson throws, for example on malformed JSON or a value of the wrong type; a
		// null jsonString also yields null, since Gson returns null for null input.
		LoginResponse response = null;
		try {
			// A fresh default Gson is built on every call; it maps JSON keys onto fields of the
			// same name, ignores keys with no matching field and leaves fields missing from the
			// JSON at their defaults.
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, LoginResponse.class);
		} catch (Exception e) {
			// The stack trace goes to standard error and nothing is rethrown, so the caller sees
			// only the null result.
			e.printStackTrace();
		}
		return response;
	}

	public ToySettingsResponse parseToySettingsResponse(String jsonString){
		ToySettingsResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, ToySettingsResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Follows the same parse pattern as the parse-prefixed methods despite its name, targeting
	 * GetKidsResponse.
	 */
	public GetKidsResponse getKidsResponse(String jsonString){
		GetKidsResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetKidsResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Same pattern again, targeting GetToysResponse; failure likewise returns null.
	 */
	public GetToysResponse getToysResponse(String jsonString){
		GetToysResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetToysResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	public CreateToyResponse parseCreateToyResponse(String jsonString){
		CreateToyResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, CreateToyResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	public CreateKidResponse parseAddKidResponse(String jsonString){
		CreateKidResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, CreateKidResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Maps onto GenericResponse, so any body fields that class lacks are dropped rather than
	 * causing an error.
	 */
	public GenericResponse parseResponse(String jsonString){
		GenericResponse response = null;
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GenericResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	public GetUserProfileResponse parseUserProfileResponse(String jsonString) {
		GetUserProfileResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetUserProfileResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public SearchUsersResponse parseSearchUsersResponse(String jsonString) {
		SearchUsersResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, SearchUsersResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Differs from parseGetToymailResponse only in its target class; passing the other endpoint's
	 * body still returns an object, with unmatched fields left null or zero.
	 */
	public GetToymailsResponse parseGetToymailsResponse(String jsonString){
		GetToymailsResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetToymailsResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public GetToymailResponse parseGetToymailResponse(String jsonString) {
		GetToymailResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetToymailResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public FriendInvitesResponse parseFriendInvitesResponse(String jsonString) {
		FriendInvitesResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, FriendInvitesResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public GetMyFriendsResponse parseGetMyFriendsResponse(String jsonString) {
		GetMyFriendsResponse response = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			response = gson.fromJson(jsonString, GetMyFriendsResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
