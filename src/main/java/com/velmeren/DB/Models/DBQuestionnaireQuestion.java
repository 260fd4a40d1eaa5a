/*
 * Maps a questionnaire question with its type, group, ordering and receipt display options. It
 * lists the current company's questions and each question's answer options.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBQuestionnaireQuestion", id = "_id")
public class DBQuestionnaireQuestion extends SyncableEntity {

    @Column
    public Integer companyId;

    @Column
    public String  questionText;

    @Column
    public Integer questionType;

    @Column(name = "questionGroup")
    public Integer group;

    @Column
    public Integer  displayOrder;

    @Column
    public boolean isRequired;

    @Column
    public boolean showOnReceipt;

    @Column
    public String  textOnReceipt;

    public static List<DBQuestionnaireQuestion> getQuestions() {
        // Scoped to the company of the current session and sorted by displayOrder.
        return new Select().from(DBQuestionnaireQuestion.class).where("companyId = ?", UserSession.getInstance().getCurrentCompanyId()).orderBy("displayOrder").execute();
    }

    public List<DBQuestionnaireQuestionAnswer> getAnswers() {
        // Options are matched on this question's synced id and sorted by their own displayOrder.
        return new Select().from(DBQuestionnaireQuestionAnswer.class).where("questionId = ?", id).orderBy("displayOrder").execute();
    }

    public enum Type {
        Multichoice(0),
        Boolean(1),
        Text(2);

        public int id;

        Type(int id) {
            this.id = id;
        }

        /**
         * Unknown ids fall back to Text, so fromId(7) returns Text.
         */
        public static Type fromId(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Text;
        }
    }

    public enum Group {
        Questionnaire(0),
        Booking(1),
        Walkin(2);

        public int id;

        Group(int id) {
            this.id = id;
        }

        /**
         * Unknown ids fall back to Booking, not Questionnaire.
         */
        public static Group fromId(int id) {
            for (Group mode : values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return Booking;
        }
    }
}
