/*
 * Describes one quiz question with optional embedded media, and grades a submitted answer list
 * against the choices flagged correct. checkAnswer calls getCorrectAnswers, which rebuilds the
 * correct list from question_choices on each call, so the choices must be set before grading.
 */
package com.velronor.activetextbook.reader.model.quiz;

import com.velronor.activetextbook.reader.model.requestAndResponse.EditableBase;

import java.util.ArrayList;
import java.util.List;

public class Question extends EditableBase {
    public String quiz_id;
    public String question_type = null;
    public String question_text = null;
    public String media_item_id = null;
    public String embed_type = null;
    public String embed_uri = null;
    public String embed_mime_type = null;
    public List<QuizChoice> question_choices = null;

    /**
     * Returns true only when both lists have the same size and every submitted string equals some
     * correct string, ignoring case and order. For correct [A, B], the answer [b, a] passes, while
     * [a, c] fails at c.
     */
    public boolean checkAnswer(List<String> org_answer) {
        boolean ret = false;
        int len = org_answer.size();
        List<String> org_correct = getCorrectAnswers();
        if (len == org_correct.size()) {
            for (String one : org_answer) {
                boolean ck = false;
                for (String one_correct : org_correct) {
                    if (one_correct.equalsIgnoreCase(one)) {
                        ck = true;
                        break;
                    }
                }
                if (!ck) {
                    return ret;
                }
            }
            ret = true;
        }

        return ret;
    }

    public List<String> getCorrectAnswers() {
        List<String> correct_list = new ArrayList<String>();
        for (QuizChoice one : question_choices) {
            if (one.is_correct) {
                correct_list.add(one.content);
            }
        }

        return correct_list;
    }
}
