package com.dalralin.backup.server.fs.entry;

import java.util.Iterator;

public class DirectoryIterator implements Iterator {
   private FsEntry current;
   private FsSession client;
   private static final String removeMessage;

   public DirectoryIterator(FsSession client) {
      this.client = client;
      this.current = (FsEntry)client.getRootId();
   }

   @Override
   public boolean hasNext() {
      return this.current != null;
   }

   public FsEntry advance() {
      FsEntry trace = this.current;
      // probe the entry that follows the current one; a flagged entry ends the walk
      FsEntry peek = new Inode();
      peek.setUid(trace.getUid());
      peek.setGid(trace.getGid() + 1L);
      peek.setAtime(0L);
      peek.setMode(0);

      try {
         this.current = this.client.lookup(peek).getDescriptor().getOwner();
         if (this.current.getFlags() != 0) {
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
