/*
 * Defines a quiz with its questions, its on-page rectangles, and the current user's availability
 * and retry status. The id comes from the inherited BaseData field and getQuizId returns it.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.velronor.activetextbook.reader.model.BookElementRect;
import com.velronor.activetextbook.reader.model.requestAndResponse.EditableBase;

import java.util.List;

public class Quiz extends EditableBase {
    public String quiz_name;
    public List<Question> questions;
    public int retry_limit = -1;
    public boolean show_result = true;
    public int time_limit = -1;
    public String view_type = "icon";
    public List<BookElementRect> rectangles;
    public String available_at = null;
    public String due_at = null;
    public boolean is_available = true;
    public boolean is_past_due_date = false;
    public int num_submissions_by_current_user = 0;
    public boolean is_at_retry_limit = false;

    public Quiz(String the_id) {
        id = the_id;
    }

    public String getQuizId() {
        return id;
    }

    /**
     * Appends to questions, which this constructor leaves unset, so the list must be assigned
     * before the first call.
     */
    public void addQuestion(Question que) {
        questions.add(que);
    }
}
