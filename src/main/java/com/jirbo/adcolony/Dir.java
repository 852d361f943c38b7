/*
 * Removes a file or a folder tree, deleting the children first because a folder must be empty
 * before it can be deleted.
 */
package com.jirbo.adcolony;

import java.io.File;

class Dir
{
  /** Deletes the file, or the folder and all it holds. */
  static void delete(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        delete(child);
    file.delete();
  }
}
