/*
 * Maps one selectable answer option of a question, with its text and display order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBQuestionnaireQuestionAnswer", id = "_id")
public class DBQuestionnaireQuestionAnswer extends SyncableEntity {
    @Column
    public Integer  questionId;

    @Column
    public String   answerValue;

    @Column
    public Integer  displayOrder;

    @Override
    public String toString() {
        return answerValue;
    }
}
