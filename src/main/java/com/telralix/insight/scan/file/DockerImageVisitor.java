package com.telralix.insight.scan.file;

/**
 * The visitor of a saved image's folder, whose children the walker has put in layer order; it scans them as its
 * parent would.
 */
class DockerImageVisitor
    extends FileVisitor
{
  DockerImageVisitor(final FileVisitor parent) {
    super(parent);
  }
}
