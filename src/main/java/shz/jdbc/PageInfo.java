/*
 * Carries one paging request and its result. A caller sets page, size and total, then reset
 * derives the page count and the row window from min (inclusive) to max (exclusive) for the
 * requested page, and data holds the rows. The seven-argument constructor also records a current
 * position with first and last ids and elements, which the class only stores and hands back.
 */
package shz.jdbc;

import java.io.Serializable;
import java.util.List;

import shz.p.Validator;

public class PageInfo<T> implements Serializable {

    private static final long serialVersionUID = 9148272314349623268L;
    /**
     * page counts from 1. The defaults of 1 and 10 survive only through the no-argument
     * constructor, since the other constructor assigns both.
     */
    private int page = 1;
    private int size = 10;
    private int total;
    private int pages;
    /**
     * min and max are transient, so a deserialized instance has both at 0 until reset runs again.
     */
    private transient int min;
    private transient int max;
    private List<T> data;
    private int current;
    private Object currentFirstId;
    private T currentFirst;
    private Object currentLastId;
    private T currentLast;

    int mod;


    public PageInfo(int page, int size, int current, Object currentFirstId, T currentFirst, Object currentLastId, T currentLast) {
        this.page = page;
        this.size = size;
        this.current = current;
        this.currentFirstId = currentFirstId;
        this.currentFirst = currentFirst;
        this.currentLastId = currentLastId;
        this.currentLast = currentLast;
    }

    public PageInfo() {
    }

    public static <T> PageInfo<T> of(int page, int size) {
        return new PageInfo<>(page, size, 0, null, null, null, null);
    }

    /**
     * Needs page and size of at least 1 and a non-negative total set beforehand; the condition
     * handed to Validator.requireNon is true when any of these fails. pages is total divided by
     * size, rounded up. min is the zero-based offset of the page's first row, and max is its
     * exclusive end clamped to total. For example, total 25, size 10, page 3 gives pages 3, min 20
     * and max 25, while page 4 gives min 30 and max 25.
     */
    public final void reset() {
        Validator.requireNon(page < 1 || size < 1 || total < 0);
        this.pages = total % size == 0 ? (total / size) : (total / size) + 1;
        this.min = (page - 1) * size;
        this.max = Math.min(min + size, total);
    }

    // ----------------------seter and getter----------------------------

    public final int getPage() {
        return page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getPages() {
        return pages;
    }

    public final void setPages(int pages) {
        this.pages = pages;
    }

    public final int getMin() {
        return min;
    }

    public final void setMin(int min) {
        this.min = min;
    }

    public final int getMax() {
        return max;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final List<T> getData() {
        return data;
    }

    public final void setData(List<T> data) {
        this.data = data;
    }

    public final int getCurrent() {
        return current;
    }

    public final void setCurrent(int current) {
        this.current = current;
    }

    /**
     * The cast to ID is unchecked and erased, so a mismatched type only fails with
     * ClassCastException where the caller uses the result.
     */
    public final <ID> ID getCurrentFirstId() {
        return (ID) currentFirstId;
    }

    public final <ID> void setCurrentFirstId(ID currentFirstId) {
        this.currentFirstId = currentFirstId;
    }

    public final T getCurrentFirst() {
        return currentFirst;
    }

    public final void setCurrentFirst(T currentFirst) {
        this.currentFirst = currentFirst;
    }

    public final <ID> ID getCurrentLastId() {
        return (ID) currentLastId;
    }

    public final <ID> void setCurrentLastId(ID currentLastId) {
        this.currentLastId = currentLastId;
    }

    public final T getCurrentLast() {
        return currentLast;
    }

    public final void setCurrentLast(T currentLast) {
        this.currentLast = currentLast;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
            "page=" + page +
            ", size=" + size +
            ", total=" + total +
            ", pages=" + pages +
            ", min=" + min +
            ", max=" + max +
            ", data=" + data +
            ", current=" + current +
            ", currentFirstId=" + currentFirstId +
            ", currentFirst=" + currentFirst +
            ", currentLastId=" + currentLastId +
            ", currentLast=" + currentLast +
            '}';
    }
}
