/*
 * Holds one ban or VIP entry: name, date of birth, gender, notes and when it was added, with the
 * banned flag choosing between ban and VIP. Equality and hashing use only first name, last name
 * and date of birth, so two entries for the same person with different notes are equal.
 */
package com.calveno.model;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Objects;

public class BanVipRecord
{
    public enum BAN_VIP
    {
        NEITHER, BAN, VIP;

        /**
         * 0, 1 and 2 map to NEITHER, BAN and VIP in declaration order. Any other value gives
         * NEITHER.
         */
        public static BAN_VIP fromInteger(int x) {
            switch (x) {
                case 0:
                    return NEITHER;
                case 1:
                    return BAN;
                case 2:
                    return VIP;
            }
            return NEITHER;
        }
    }

    public String id = "";
    public String firstname = "";
    public String lastname = "";
    public String dateofbirth = "";
    public String notes = "";
    public String dateadded = "";
    /**
     * Defaults to true, so a new record counts as a ban until this is cleared.
     */
    public boolean banned = true;
    public String gender="";
    Date updated;
    /**
     * Set by BanVipListManager from dateadded plus timeadded.
     */
    public Date added;
    public String timeadded ="";

    public BanVipRecord()
    {
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof BanVipRecord))
            return false;

        BanVipRecord rec = (BanVipRecord)o;
        if (Objects.equals(this.firstname, rec.firstname) && Objects.equals(this.lastname, rec.lastname) && Objects.equals(this.dateofbirth, rec.dateofbirth))
            return true;

        return false;
    }

    /**
     * Built from the same fields as equals.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(firstname, lastname, dateofbirth);
    }
}
