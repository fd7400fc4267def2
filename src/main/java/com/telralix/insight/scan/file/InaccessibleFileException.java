package com.telralix.insight.scan.file;

import java.io.IOException;

/**
 * A file, such as a corrupt archive, that could not be read. It ends the walk of the file that holds it.
 */
class InaccessibleFileException
    extends IOException
{
  InaccessibleFileException(final String path, final Throwable cause) {
    super("Could not read " + path, cause);
  }
}
