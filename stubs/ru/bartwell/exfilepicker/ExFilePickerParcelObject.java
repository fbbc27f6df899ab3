/*
 * Replacement for the ExFilePicker library's result object, which is not served: written from
 * the app's callers. path is the folder shown in the picker, ending in "/"; names are the checked
 * items in it; count is their number.
 */
package ru.bartwell.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ExFilePickerParcelObject implements Parcelable {
    public String path;
    public List<String> names;
    public int count;

    public ExFilePickerParcelObject(String path, List<String> names) {
        this.path = path;
        this.names = names;
        this.count = names.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeStringList(names);
    }

    public static final Creator<ExFilePickerParcelObject> CREATOR = new Creator<ExFilePickerParcelObject>() {
        @Override
        public ExFilePickerParcelObject createFromParcel(Parcel in) {
            return new ExFilePickerParcelObject(in.readString(), in.createStringArrayList());
        }

        @Override
        public ExFilePickerParcelObject[] newArray(int size) {
            return new ExFilePickerParcelObject[size];
        }
    };
}
