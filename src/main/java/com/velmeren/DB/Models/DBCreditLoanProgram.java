/*
 * Maps a financing program row to its provider enum and finds the one active program of the
 * location.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A consumer financing (credit loan) program that customers can pay with.
 */
@Table(name = "DBCreditLoanProgram", id = "_id")
public class DBCreditLoanProgram extends SyncableEntity {

    public enum Provider {
        None(0),
        Synchrony(1);

        private final int mId;

        Provider(int id) {
            mId = id;
        }

        /**
         * Linear search over the constants, where a null or unknown id falls back to None. For
         * example, 1 gives Synchrony and 7 gives None.
         */
        public static Provider fromId(Integer id) {
            for (Provider provider : values()) {
                if (id != null && provider.mId == id) {
                    return provider;
                }
            }
            return None;
        }
    }

    @Column
    public String name;

    @Column
    public Integer providerId;

    public Provider getProvider() {
        return Provider.fromId(providerId);
    }

    /**
     * The program of the location: the first one that is not deleted.
     */
    public static DBCreditLoanProgram currentCreditLoanProgram() {
        // executeSingle returns one matching row with no ordering given, or null when every
        // program is deleted or none exists.
        return new Select().from(DBCreditLoanProgram.class)
                .where("isDeleted = 0")
                .executeSingle();
    }
}
