/*
 * Keeps an ordered, duplicate-free list of participant identifiers, plus an entry type that the
 * only constructor sets to ENTRY_UNDEFINED; callers fill it one identifier at a time through
 * addParticipant.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

import java.util.LinkedList;
import java.util.List;

public class ParticipantList
{
    public enum EntryType
    {
        ENTRY_UNDEFINED(0), ENTRY_ALL(1), ENTRY_ORGANIZER(2), ENTRY_PARTICIPANT(3);

        private final int value;

        private EntryType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Scans every constant, so any int without a match, such as 7, yields ENTRY_UNDEFINED
         * rather than null.
         */
        public static EntryType fromValue(int intValue)
        {
            for(EntryType entryType : values())
            {
                if(entryType.getValue() == intValue)
                {
                    return entryType;
                }
            }
            return ENTRY_UNDEFINED;
        }
    }

    /**
     * Duplicates are detected with contains, which uses ParticipantIdentifier.equals and walks the
     * whole list, so adding n identifiers costs quadratic time.
     */
    private final List<ParticipantIdentifier> m_participants = new LinkedList<ParticipantIdentifier>();
    private final EntryType m_entryType;

    public ParticipantList()
    {
        m_entryType = EntryType.ENTRY_UNDEFINED;
    }

    /**
     * Adds participant but only if it is not already part of this list.
     * 
     * @return true, if participant was added, otherwise false.
     */
    public final boolean addParticipant(ParticipantIdentifier participant)
    {
        boolean added = false;
        if(m_participants.contains(participant) == false)
        {
            m_participants.add(participant);
            added = true;
        }
        return added;
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it skip the duplicate
     * check in addParticipant.
     */
    public final List<ParticipantIdentifier> getParticipants()
    {
        return m_participants;
    }
}
