/*
 * Holds the graded result for one question of a submitted quiz: the ids, type and text, whether it
 * was judged correct, and both the given and the correct answers as string lists.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.velronor.activetextbook.reader.model.requestAndResponse.EditableBase;

import java.util.ArrayList;
import java.util.List;

public class AnswerResponseData extends EditableBase {
    public String question_id;
    public String submitted_quiz_id;
    public String question_type = null;
    public String question_text = null;
    public List<String> answer;
    public boolean is_correct;
    public List<String> correct_answers;

    /**
     * Both answer lists start empty here, so addAnswer and addCorrectAnswer can append without a
     * null check.
     */
    public AnswerResponseData(String id, String quiz_id, String type, boolean correct, String text) {
        question_id = id;
        submitted_quiz_id = quiz_id;
        question_type = type;
        is_correct = correct;
        question_text = text;
        answer = new ArrayList<String>();
        correct_answers = new ArrayList<String>();
    }

    public void addAnswer(String one_answer) {
        answer.add(one_answer);
    }

    public void addCorrectAnswer(String one_answer) {
        correct_answers.add(one_answer);
    }
}
