/*
 * Walks volume entries from the root id onward. Each advance returns the current id, then probes
 * the key one secondary number higher and keeps the key it finds only while that key's kind is 0.
 * A null current id marks the end of the walk.
 */
package com.dalralin.backup.server.fs.entry;

import java.util.Iterator;

public class DirectoryIterator implements Iterator {
   /**
    * Next id to hand out; null once the walk has ended.
    */
   private EntryId current;
   private Volume2 client;
   private static final String removeMessage;

   public DirectoryIterator(Volume2 client) {
      this.client = client;
      this.current = (EntryId)client.getRootId();
   }

   @Override
   public boolean hasNext() {
      return this.current != null;
   }

   /**
    * Call only while hasNext is true, because a null current fails at trace.getPrimary. Example:
    * from primary 5, secondary 7, the probe is 5/8 with offset 0 and kind 0.
    */
   public EntryId advance() {
      EntryId trace = this.current;
      // probe the entry that follows the current one; an entry that is not a stat item ends the walk
      EntryId peek = new MutableDirEntry();
      peek.setPrimary(trace.getPrimary());
      peek.setSecondary(trace.getSecondary() + 1L);
      peek.setOffset(0L);
      peek.setKind(0);

      try {
         this.current = this.client.findRecord(peek).getDescriptor().getKey();
         if (this.current.getKind() != 0) {
            this.current = null;
         }
      } catch (Exception e) {
         this.current = null;
      }

      return trace;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException(removeMessage);
   }

   @Override
   public Object next() {
      return this.advance();
   }

   static {
      // undo the XOR mask on the stored string
      char[] data = "".toCharArray();

      for(int j = 0; j < data.length; ++j) {
         char k;
         switch (j % 5) {
            case 0:
               k = 'I';
               break;
            case 1:
               k = '[';
               break;
            case 2:
               k = 'e';
               break;
            case 3:
               k = '+';
               break;
            default:
               k = '\n';
         }

         data[j] = (char)(data[j] ^ k);
      }

      removeMessage = (new String(data)).intern();
   }
}
