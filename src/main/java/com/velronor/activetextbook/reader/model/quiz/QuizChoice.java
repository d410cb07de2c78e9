/*
 * One answer choice of a question; Question.getCorrectAnswers collects the content of the choices
 * whose is_correct is true.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.velronor.activetextbook.reader.model.requestAndResponse.EditableBase;

public class QuizChoice extends EditableBase {
    public String content = null;
    public boolean is_correct = false;
    public int question_id;
}
