/*
 * Rebuilds a ShapeOptions from a parcel laid out as tagged fields. It reads the object's end
 * position, then loops over field headers until that position, using each header's field id to
 * pick which value to read. Fields that never appear keep defaults of null, zero or false, and a
 * repeated id overwrites its earlier value. newArray supplies typed arrays for the Parcelable
 * contract.
 */
package maps;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class ShapeOptionsCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.readObjectEnd(parcel);
      ArrayList points = null;
      StrokePattern startPattern = null;
      StrokePattern endPattern = null;
      ArrayList holes = null;
      float width = 0.0F;
      float zIndex = 0.0F;
      int color = 0;
      boolean visible = false;
      boolean geodesic = false;
      boolean clickable = false;
      int jointType = 0;

      // Ids 2 to 12 must match the ids the writing side used; any other id goes to
      // skipUnknownField before the loop reads the next header.
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         switch(ParcelReader.getFieldId(header)) {
         case 2:
            points = ParcelReader.createTypedList(parcel, header, LatLng.CREATOR);
            break;
         case 3:
            width = ParcelReader.readFloat(parcel, header);
            break;
         case 4:
            color = ParcelReader.readInt(parcel, header);
            break;
         case 5:
            zIndex = ParcelReader.readFloat(parcel, header);
            break;
         case 6:
            visible = ParcelReader.readBoolean(parcel, header);
            break;
         case 7:
            geodesic = ParcelReader.readBoolean(parcel, header);
            break;
         case 8:
            clickable = ParcelReader.readBoolean(parcel, header);
            break;
         case 9:
            startPattern = ParcelReader.createParcelable(parcel, header, StrokePattern.CREATOR);
            break;
         case 10:
            endPattern = ParcelReader.createParcelable(parcel, header, StrokePattern.CREATOR);
            break;
         case 11:
            jointType = ParcelReader.readInt(parcel, header);
            break;
         case 12:
            holes = ParcelReader.createTypedList(parcel, header, HoleOptions.CREATOR);
            break;
         default:
            ParcelReader.skipUnknownField(parcel, header);
         }
      }

      // The end read at the start is passed in so that the final position can be checked against
      // it.
      ParcelReader.ensureAtEnd(parcel, end);
      // The arguments follow field id order from 2 to 12.
      return new ShapeOptions(points, width, color, zIndex, visible, geodesic, clickable, startPattern, endPattern, jointType, holes);
   }

   @Override
   public final Object[] newArray(int size) {
      // The array is typed as ShapeOptions, and its entries start as null.
      return new ShapeOptions[size];
   }
}
