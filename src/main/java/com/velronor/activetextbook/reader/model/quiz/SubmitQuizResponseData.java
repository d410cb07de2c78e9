/*
 * Holds the result of a quiz submission: the quiz id, the user id (0 until set), whether results
 * are shown, and one AnswerResponseData per graded question, appended to the list the constructor
 * starts empty.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.velronor.activetextbook.reader.model.requestAndResponse.EditableBase;

import java.util.ArrayList;
import java.util.List;

public class SubmitQuizResponseData extends EditableBase {
    public int user_id = 0;
    public String quiz_id;
    public boolean show_result = false;
    public List<AnswerResponseData> submitted_answers;

    public SubmitQuizResponseData(String the_quiz_id, boolean is_show) {
        quiz_id = the_quiz_id;
        deleteable = true;
        editable = true;
        show_result = is_show;
        submitted_answers = new ArrayList<AnswerResponseData>();
    }
}
