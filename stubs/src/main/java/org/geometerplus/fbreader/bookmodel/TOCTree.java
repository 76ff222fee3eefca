// Stand-in for the FBReader engine's TOCTree: a table of contents; the stand-in reads no text, so it stays empty.
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

public class TOCTree {
    private final List<TOCTree> subtrees = new ArrayList<>();
    private String text;

    public List<TOCTree> subtrees() {
        return subtrees;
    }

    public boolean hasChildren() {
        return !subtrees.isEmpty();
    }

    public String getText() {
        return text;
    }
}
