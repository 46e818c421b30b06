/*
 * Holds the result of an operation as either a value or an exception, whichever constructor was
 * used.
 */
package app.branding;

public final class Outcome {
   private Exception exception;
   private Object value;

   public final Exception getException() {
      return this.exception;
   }

   public final Object getValue() {
      return this.value;
   }

   /**
    * Sets only the value, so getException returns null.
    */
   public Outcome(Object value) {
      this.value = value;
   }

   /**
    * Sets only the exception, so getValue returns null.
    */
   public Outcome(Exception exception) {
      this.exception = exception;
   }
}
