/*
 * Collects static app settings, an MD5 hex helper, and two Parcelable records that carry a make,
 * model, year, count and a flag between Android components. Each record writes its fields as a
 * two-string array, an int array and a one-element boolean array. Its Parcel constructor reads
 * them back in that same order, into arrays of the same fixed lengths. The static CREATOR field of
 * each record is what Android uses to rebuild it from a Parcel.
 */
package com.evlenex.android.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public abstract class NCSCustomObjects {
    /**
     * Public and mutable, so any code can change it for all later readers.
     */
    static public int imageQuality = 85;
    /**
     * Prepended to host paths to form full URLs, as the registration service does.
     */
    static public String secureUrlPrefix = "https://";

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes, or an empty string if the
     * platform lacks MD5; a null argument throws.
     */
    static public String md5(String s) {
        MessageDigest md;
        String result = "";
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that encoding.
            md.update(s.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF makes the byte unsigned; a byte 0x0A gives "a", which the loop
                // pads to "0a" so every byte yields exactly two digits.
                String hexString = Integer.toHexString(0xFF & aByte);
                while (hexString.length() < 2)
                    hexString = "0" + hexString;
                sb.append(hexString);
            }
            result = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    static public String underscoresToSpaces(String src) {
        return src.replace('_', ' ');
    }

    /**
     * A favourite entry; equals and hashCode cover every field, index included, so the same make
     * and model at a different index or count are not equal.
     */
    static public class NCSFavObject implements Parcelable {
        String make;
        String model;
        int year = 0;
        /**
         * Starts at -1, which isValid treats as unset.
         */
        int index = -1;
        int count = 0;
        boolean hasDescription = false;

        /**
         * Reads in the exact order and array sizes that writeToParcel writes: two strings, then
         * year, count, index, then one boolean. Changing one side without the other misreads
         * the parcel.
         */
        public NCSFavObject(Parcel in) {
            String[] data = new String[2];
            in.readStringArray(data);
            make = data[0];
            model = data[1];
            int[] iData = new int[3];
            in.readIntArray(iData);
            year = iData[0];
            count = iData[1];
            index = iData[2];

            boolean[] bData = new boolean[1];
            in.readBooleanArray(bData);
            hasDescription = bData[0];
        }

        /**
         * Argument order is year, index, count, unlike the parcel order.
         */
        public NCSFavObject(String _make, String _model, int _year, int _index, int _count, boolean _hasDescription) {
            make = _make;
            model = _model;
            year = _year;
            index = _index;
            count = _count;
            hasDescription = _hasDescription;
        }

        /**
         * Copies field by field; the strings are shared, which is harmless because String is
         * immutable.
         */
        public NCSFavObject(NCSFavObject favObj) {
            make = favObj.make;
            model = favObj.model;
            year = favObj.year;
            index = favObj.index;
            count = favObj.count;
            hasDescription = favObj.hasDescription;
        }

        /**
         * A zero year or count or a negative index marks an unset favourite; index 0 is
         * valid. make and model must not be null here.
         */
        public boolean isValid() {
            if (make.length() == 0)
                return false;
            if (model.length() == 0)
                return false;
            if (year == 0)
                return false;
            if (count == 0)
                return false;
            if (index < 0)
                return false;
            return true;
        }

        public void setIndex(int _index) {
            index = _index;
        }

        /**
         * Compares make and model by calling equals on this object's fields, so a null make or
         * model here throws NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            NCSFavObject other = (NCSFavObject) o;
            if (!make.equals(other.make))
                return false;
            if (!model.equals(other.model))
                return false;
            if (year != other.year)
                return false;
            if (count != other.count)
                return false;
            if (index != other.index)
                return false;
            if (hasDescription != other.hasDescription)
                return false;
            return true;
        }

        /** Built from the same fields as equals, so equal favourites hash alike. */
        @Override
        public int hashCode() {
            return Objects.hash(make, model, year, count, index, hasDescription);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[]{make, model});
            dest.writeIntArray(new int[]{year, count, index});
            dest.writeBooleanArray(new boolean[]{hasDescription});
        }

        /**
         * Android finds this public static field by name when recreating the object, so it must
         * keep the name CREATOR.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public NCSFavObject createFromParcel(Parcel in) {
                return new NCSFavObject(in);
            }

            public NCSFavObject[] newArray(int size) {
                return new NCSFavObject[size];
            }
        };
    }

    /**
     * Like NCSFavObject but without index or description flag, and with a selected flag; it has no
     * equals, so comparisons are by identity.
     */
    static public class NCSListObject implements Parcelable {
        String make;
        String model;
        int year = 0;
        int count = 0;
        boolean selected = false;

        /**
         * Leaves make and model null; writeStringArray accepts null elements, so such an object
         * can still be parcelled.
         */
        public NCSListObject() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[]{make, model});
            dest.writeIntArray(new int[]{year, count});
            dest.writeBooleanArray(new boolean[]{selected});
        }

        /**
         * Must mirror writeToParcel above: two strings, year and count, then one boolean.
         */
        public NCSListObject(Parcel in) {
            String[] data = new String[2];
            in.readStringArray(data);
            make = data[0];
            model = data[1];
            int[] iData = new int[2];
            in.readIntArray(iData);
            year = iData[0];
            count = iData[1];

            boolean[] bData = new boolean[1];
            in.readBooleanArray(bData);
            selected = bData[0];
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public NCSListObject createFromParcel(Parcel in) {
                return new NCSListObject(in);
            }

            public NCSListObject[] newArray(int size) {
                return new NCSListObject[size];
            }
        };
    }
}
