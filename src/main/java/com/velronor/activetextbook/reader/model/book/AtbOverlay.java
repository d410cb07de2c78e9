package com.velronor.activetextbook.reader.model.book;

import com.velronor.activetextbook.reader.model.quiz.Quiz;

@SuppressWarnings("unused")
public class AtbOverlay {
	public int id;
	public String action_type;
	/*
	 * Contains the information about the Audio or Video Overlay.
	 * This variable will be null if the action type not is video or audio type.
	 */
	public HotspotAttribute hotspot_attributes = null;
	public Quiz quiz_attributes = null;
	
	// Type name list
	public static final String VIDEO_TYPE_STR ="video";
	public static final String AUDIO_TYPE_STR ="audio";
	public static final String QUIZ_TYPE_STR = "quiz";
	
	/**
	 * The type match ignores case, and hotspot_attributes must be present. An "audio" overlay
	 * without attributes returns false.
	 */
	public boolean isAudioOrVideo() {
		return (AUDIO_TYPE_STR.equalsIgnoreCase(action_type) || VIDEO_TYPE_STR.equalsIgnoreCase(action_type)) && hotspot_attributes != null;
	}
	
	/**
	 * Null whenever attributes are missing, whatever the action type is.
	 */
	public String getUri() {
		return hotspot_attributes != null? hotspot_attributes.uri : null;
	}
	
	/**
	 * Also false when quiz_attributes is null.
	 */
	public boolean isQuiz(){
		return QUIZ_TYPE_STR.equalsIgnoreCase(action_type) && quiz_attributes != null;
	}
	
}
