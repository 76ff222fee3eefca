// Stand-in for the FBReader engine's BookModel: an opened book's model, whose table of contents is empty (no text is read).
package org.geometerplus.fbreader.bookmodel;

public class BookModel {
    public final TOCTree TOCTree = new TOCTree();
}
