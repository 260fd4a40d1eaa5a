/*
 * Stores a customer's answer to a questionnaire question, keyed by question group and a groupId
 * string, and turns stored answers into pairs of question and answer text. getAnswersQuery feeds
 * both getAnswers and answersExist. getCustomerAnswers walks those results, reloads each answer's
 * question and calls getAnswer to render the value according to the question type.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBQuestionnaireAnswer", id = "_id")
public class DBQuestionnaireAnswer extends SyncableEntity {
    @Column
    public Integer questionId;

    @Column
    public String  questionText;

    @Column(name = "questionGroup")
    public Integer group;

    @Column
    public String groupId;

    @Column
    public Long orderMobileId;

    @Column
    public Long customerMobileId;

    @Column
    public Integer customerId;

    @Column
    public Integer questionAnswerId;

    @Column
    public String questionAnswerValue;

    /**
     * Defaults to the time the object is created.
     */
    @Column
    public Date createdOn = DateUtil.sqlNow();

    public static List<DBQuestionnaireAnswer> getAnswers(DBQuestionnaireQuestion.Group group, String groupId) {
        return getAnswersQuery(group, groupId).execute();
    }

    public static boolean answersExist(DBQuestionnaireQuestion.Group group, String groupId) {
        return getAnswersQuery(group, groupId).exists();
    }

    private static From getAnswersQuery(DBQuestionnaireQuestion.Group group, String groupId) {
        // The join keeps only answers whose question row exists. It also lets the results follow
        // the questions' displayOrder, then their text, then their id.
        return new Select("a.*")
                .from(DBQuestionnaireAnswer.class).as("a")
                .join(DBQuestionnaireQuestion.class).as("q")
                .on("a.questionId = q.id")
                .where("a.questionGroup = ?", group.id)
                .and("a.groupId = ?", groupId)
                .orderBy("q.displayOrder, q.questionText, q.id");
    }

    public static List<CustomerAnswer> getCustomerAnswers(DBQuestionnaireQuestion.Group group, String groupId, boolean showOnReceipt) {
        List<CustomerAnswer> ret = new ArrayList<>();
        List<DBQuestionnaireAnswer> answers = getAnswers(group, groupId);
        for (DBQuestionnaireAnswer questionAnswer : answers) {
            DBQuestionnaireQuestion question = SyncableEntity.findById(DBQuestionnaireQuestion.class, questionAnswer.questionId);
            // An answer whose question is not found is skipped. In receipt mode, answers to
            // questions not marked for the receipt are skipped as well.
            if (question == null || (showOnReceipt && !question.showOnReceipt)) {
                continue;
            }
            CustomerAnswer customerAnswer = new CustomerAnswer();
            customerAnswer.id = questionAnswer.id;
            customerAnswer.question = question.questionText;
            // In receipt mode, a non-empty textOnReceipt replaces the question text.
            if (showOnReceipt && !TextUtils.isEmpty(question.textOnReceipt)) {
                customerAnswer.question = question.textOnReceipt;
            }
            customerAnswer.answer = questionAnswer.getAnswer(question);
            ret.add(customerAnswer);
        }
        return ret;
    }

    public String getAnswer(DBQuestionnaireQuestion question) {
        String answerValue = this.questionAnswerValue;
        if (answerValue == null) {
            answerValue = "";
        }

        if (question.questionType == DBQuestionnaireQuestion.Type.Boolean.id) {
            // parseBoolean accepts "true" in any case, while "yes" must match exactly. Any other
            // value, including a null one, renders as the localized no.
            return Boolean.parseBoolean(answerValue) || "yes".equals(answerValue)
                    ? LocalizationManager.getString(R.string.questionnaire_yes)
                    : LocalizationManager.getString(R.string.questionnaire_no);
        }

        // A multichoice answer is shown as the chosen option's text. If no option id is stored or
        // the option is not found, the raw value is returned, as for text questions.
        if (question.questionType == DBQuestionnaireQuestion.Type.Multichoice.id && this.questionAnswerId != null) {
            DBQuestionnaireQuestionAnswer questionAnswer = SyncableEntity.findById(DBQuestionnaireQuestionAnswer.class, this.questionAnswerId);
            if (questionAnswer != null) {
                return questionAnswer.answerValue;
            }
        }

        return answerValue;
    }

    /**
     * Question and rendered answer pair returned by getCustomerAnswers; its id is the answer row's
     * id.
     */
    public static class CustomerAnswer {
        public Integer id;
        public String question;
        public String answer;
    }
}
