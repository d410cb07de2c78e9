/*
 * Holds one question's submitted answers, which Gson writes under the keys question_id and answer.
 * The answer list starts empty and grows through addAnswer.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QuizQuestionAnswer {
    @SerializedName("question_id")
    private String mQuestionId;
    @SerializedName("answer")
    private List<String> mAnswers;

    public QuizQuestionAnswer(String id) {
        mQuestionId = id;
        mAnswers = new ArrayList<String>();
    }

    public void addAnswer(String oneAnswer) {
        mAnswers.add(oneAnswer);
    }

    /**
     * final only blocks overriding; the returned list is the one held here, so changes to it
     * change this answer.
     */
    public final List<String> getAnswers() {
        return mAnswers;
    }

    public String getQuestionId() {
        return mQuestionId;
    }
}
