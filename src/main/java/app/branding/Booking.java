/*
 * Holds one named booking that can be built from a JSON record, merged with a newer copy of
 * itself, sorted and shown by name. BookingFactory.fromJson creates instances, and
 * updateFrom/mergeFrom copies the mutable state (flags, next appointment, product ids) from a
 * fresh instance into an existing one, reporting whether anything changed. Identity (id and both
 * names) is fixed at construction and alone decides equals and hashCode. A shared entry with id -1
 * stands for the next free slot and sorts ahead of bookings with non-negative ids.
 */
package app.branding;

import observable.ChangeListener;
import observable.Mergeable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Booking implements Mergeable, Comparable {
   /**
    * Shared factory with no state; the null argument only selects the public constructor.
    */
   public static final Booking.BookingFactory FACTORY = new Booking.BookingFactory(null);
   /**
    * Entry with a negative id; compareByIdOrName orders it by id, so it comes before every booking
    * whose id is non-negative.
    */
   private static final Booking NEXT_AVAILABLE;
   private final long id;
   private final String firstName;
   private final String lastName;
   private boolean active;
   private boolean checkedIn;
   private boolean deleted;
   private List productIds;
   private Date nextAppointment;
   /**
    * Change listeners, notified from mergeFrom when the product id list differs; the initial
    * capacity is one.
    */
   private final List listeners;

   public final long getId() {
      return this.id;
   }

   public final List getProductIds() {
      return this.productIds;
   }

   public final void setProductIds(List productIds) {
      this.productIds = productIds;
   }

   public final Date getNextAppointment() {
      return ConfigUtils.copyDate(this.nextAppointment);
   }

   public final void setNextAppointment(Date nextAppointment) {
      this.nextAppointment = ConfigUtils.copyDate(nextAppointment);
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void setCheckedIn(boolean checkedIn) {
      this.checkedIn = checkedIn;
   }

   public final void setDeleted(boolean deleted) {
      this.deleted = deleted;
   }

   public Booking(long id, String firstName, String lastName) {
      this.id = id;
      this.firstName = firstName;
      this.lastName = lastName;
      this.listeners = new ArrayList(1);
   }

   public final void addListener(ChangeListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.listeners.add(listener);
   }

   public final void removeListener(ChangeListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.listeners.remove(listener);
   }

   /**
    * Joins first and last name with one space, treating a null part as empty, then trims. For
    * example, a null first name and last name "Smith" give " Smith", which trims to "Smith"; both
    * null give "".
    */
   public final String getDisplayName() {
      Booking.BookingFactory factory = FACTORY;
      StringBuilder builder = Booking.BookingFactory.appendSafe(factory, new StringBuilder(50), this.firstName);
      builder.append(' ');
      Intrinsics.checkNotNullExpressionValue(builder, "append(...)");
      CharSequence text = Booking.BookingFactory.appendSafe(factory, builder, this.lastName).toString();
      Intrinsics.checkNotNullExpressionValue(text, "toString(...)");

      // trim characters <= ' ' from both ends
      int end = text.length() - 1;
      int start = 0;
      boolean startFound = false;

      // First moves start past leading characters at or below space, then, once a visible
      // character is found, moves end back over trailing ones. If every character is blank, start
      // passes end and the result is empty.
      while(start <= end) {
         boolean isBlank = Intrinsics.compare(text.charAt(startFound ? end : start), 32) <= 0;
         if (!startFound) {
            if (!isBlank) {
               startFound = true;
               continue;
            }

            ++start;
            continue;
         }

         if (!isBlank) {
            break;
         }

         --end;
      }

      return text.subSequence(start, end + 1).toString();
   }

   /**
    * Copies the three flags, the next appointment and the product id list from newValue where they
    * differ, and returns true if any of them changed; id and names are never touched.
    */
   public boolean mergeFrom(Booking newValue) {
      Intrinsics.checkNotNullParameter(newValue, "newValue");
      boolean changed = false;
      boolean value = newValue.active;
      if (value != this.active) {
         this.active = value;
         changed = true;
      }

      value = newValue.checkedIn;
      if (value != this.checkedIn) {
         this.checkedIn = value;
         changed = true;
      }

      value = newValue.deleted;
      if (value != this.deleted) {
         this.deleted = value;
         changed = true;
      }

      if (!ConfigUtils.isSameDate(this.nextAppointment, newValue.nextAppointment)) {
         this.nextAppointment = newValue.nextAppointment;
         changed = true;
      }

      // areEqual is equals with null handling; a change here also calls onChanged on every
      // listener before returning true.
      if (!Intrinsics.areEqual(newValue.productIds, this.productIds)) {
         this.productIds = newValue.productIds;

         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ChangeListener it = (ChangeListener)iterator.next();
            it.onChanged();
         }

         return true;
      }

      return changed;
   }

   /**
    * Equality needs the exact Booking class and compares only id, firstName and lastName, with
    * null-safe string checks; the mutable fields are ignored, matching hashCode.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other == null) {
         return false;
      } else if (!Intrinsics.areEqual(Booking.class, other.getClass())) {
         return false;
      } else {
         Booking op = (Booking)other;
         if (this.firstName == null) {
            if (op.firstName != null) {
               return false;
            }
         } else if (!Intrinsics.areEqual(this.firstName, op.firstName)) {
            return false;
         }

         if (this.id != op.id) {
            return false;
         } else if (this.lastName == null) {
            if (op.lastName != null) {
               return false;
            }
         } else if (!Intrinsics.areEqual(this.lastName, op.lastName)) {
            return false;
         }

         return true;
      }
   }

   @Override
   public String toString() {
      return this.getDisplayName();
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals; a null firstName gives (0 + 31) * 31 = 961 before
      // the id is mixed in.
      int result = ((this.firstName != null ? this.firstName.hashCode() : 0) + 31) * 31;
      long id = this.id;
      // Folds the 64-bit id into 32 bits by xoring its high and low halves, as Long.hashCode does.
      result = (result + (int)(id ^ id >>> 32)) * 31;
      return result + (this.lastName != null ? this.lastName.hashCode() : 0);
   }

   /**
    * When both ids are non-negative, orders by last name (the display name if last name is null)
    * using case-sensitive String.compareTo. If either id is negative, orders by id alone, so the
    * -1 entry sorts before id 5.
    */
   public int compareByIdOrName(Booking other) {
      Intrinsics.checkNotNullParameter(other, "other");
      if (this.id >= 0L && other.id >= 0L) {
         String name = this.lastName;
         if (name == null) {
            name = this.getDisplayName();
         }

         String otherName = other.lastName;
         if (otherName == null) {
            otherName = other.getDisplayName();
         }

         return name.compareTo(otherName);
      } else {
         return Intrinsics.compare(this.id, other.id);
      }
   }

   @Override
   public int compareTo(Object other) {
      return this.compareByIdOrName((Booking)other);
   }

   @Override
   public boolean updateFrom(Object newValue) {
      // Mergeable entry point; casts and delegates to mergeFrom.
      return this.mergeFrom((Booking)newValue);
   }

   public static final Booking getNextAvailable() {
      return NEXT_AVAILABLE;
   }

   static {
      NEXT_AVAILABLE = new Booking(-1L, "Next", "Available");
   }

   public static final class BookingFactory {
      private final StringBuilder appendString(StringBuilder builder, String value) {
         if (value != null) {
            builder.append(value);
         }

         return builder;
      }

      public static final StringBuilder appendSafe(Booking.BookingFactory factory, StringBuilder builder, String value) {
         return factory.appendString(builder, value);
      }

      /**
       * Reads each element with getLong, which throws JSONException for a value that cannot be
       * read as a long; an empty array gives an empty list.
       */
      private final List parseProductIds(JSONArray json) throws JSONException {
         int length = json.length();
         ArrayList productIds = new ArrayList();

         for(int i = 0; i < length; i++) {
            productIds.add(Long.valueOf(json.getLong(i)));
         }

         return productIds;
      }

      /**
       * The id comes from the nested object at objectId.idSnapshot. Names use optString, so a
       * missing name becomes an empty string. The three flags and productIds are required, and a
       * missing one throws JSONException. The appointment time is optional text passed to
       * ConfigUtils.parseDate.
       */
      public final Booking fromJson(JSONObject json) throws JSONException {
         Intrinsics.checkNotNullParameter(json, "json");
         Booking booking = new Booking(ConfigUtils.getObjectAtPath(json, "objectId.idSnapshot").getLong("id"), json.optString("firstName"), json.optString("lastName"));
         booking.setActive(json.getBoolean("active"));
         booking.setDeleted(json.getBoolean("deleted"));
         booking.setCheckedIn(json.getBoolean("checkedIn"));
         JSONArray productIds = json.getJSONArray("productIds");
         Intrinsics.checkNotNullExpressionValue(productIds, "getJSONArray(...)");
         booking.setProductIds(this.parseProductIds(productIds));
         booking.setNextAppointment(ConfigUtils.parseDate(json.optString("nextAppointmentTime")));
         return booking;
      }

      public final Booking nextAvailable() {
         return Booking.getNextAvailable();
      }

      private BookingFactory() {
      }

      public BookingFactory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
