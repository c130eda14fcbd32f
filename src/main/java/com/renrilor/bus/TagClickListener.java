/*
 * Handles a click by reading the view's tag as a BookmarkFragment.ViewHolder and asking
 * BookmarkFragment to delete the bookmark at that holder's position.
 */
package com.renrilor.bus;

import android.view.View;

class TagClickListener implements View.OnClickListener {
    final BookmarkFragment.BookmarkAdapter owner;

    TagClickListener(BookmarkFragment.BookmarkAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        BookmarkFragment.ViewHolder holder = (BookmarkFragment.ViewHolder) v.getTag();
        BookmarkFragment.deleteBookmarkAt(owner.bookmarkFragment, holder.position);
    }
}
