/*
 * Holds a contact's id and name. ContactNumber adds the phone number and builds itself from a
 * cursor that must hold id, name and number in columns 0, 1 and 2.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.database.Cursor;

public abstract class Contact {
    public long id;
    public String name;

    public static class ContactNumber extends Contact {
        public String number;

        /**
         * The id is read with getInt and widened into the long field. The name comes from column 1
         * and the number from column 2.
         */
        public static ContactNumber create(Cursor cursor) {
            ContactNumber contactNumber = new ContactNumber();
            contactNumber.id = cursor.getInt(0);
            contactNumber.number = cursor.getString(2);
            contactNumber.name = cursor.getString(1);
            return contactNumber;
        }

        @Override
        public String toString() {
            return "ContactNumber [id=" + id + ", name=" + name + ", number="
                    + number + "]";
        }

    }

}
