// Stand-in for the FBReader engine's TOCTree: a table of contents; the stand-in reads no text, so it stays empty.
package org.geometerplus.fbreader.bookmodel;

public class TOCTree {
}
