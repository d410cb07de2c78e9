/*
 * Builds the request payload for submitting a quiz, which Gson writes as quiz_id plus a
 * submitted_answers_attributes list of QuizQuestionAnswer entries. The quiz id is fixed at
 * construction, answers are added one at a time, and getAnswerList hands back the live list rather
 * than a copy.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubmittedQuiz {
    @SerializedName("quiz_id")
    private final String mQuizId;
    @SerializedName("submitted_answers_attributes")
    private List<QuizQuestionAnswer> mQuestionAnswerList;

    public SubmittedQuiz(String the_id) {
        mQuizId = the_id;
        mQuestionAnswerList = new ArrayList<QuizQuestionAnswer>();
    }

    public void addQuestionAnswer(QuizQuestionAnswer one_que) {
        mQuestionAnswerList.add(one_que);
    }

    public final List<QuizQuestionAnswer> getAnswerList() {
        return mQuestionAnswerList;
    }

    public String getQuizId() {
        return mQuizId;
    }
}
