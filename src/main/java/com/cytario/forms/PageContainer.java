/*
 * Base for wrappers that hold a list of pages. It gives them page lookup by id, section lookup by
 * id across those pages, and two shared values: whether the user has made changes and the index of
 * the current page. Nothing in this class adds to mPages or mPageLookup, and getPages returns the
 * live list, not a copy. getSection scans only the sections directly on the pages, while
 * getRepeatSections also descends into the rows of repeat sections.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.Trigger;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.Mutable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PageContainer<P extends AbstractWrapper> extends AbstractWrapper<P> {

    protected List<PageWrapper> mPages = new ArrayList<>();
    /**
     * getPage reads only this map, so a page present in mPages but not registered here is not
     * found by id; unknown ids give null.
     */
    protected final Map<String, PageWrapper> mPageLookup = new HashMap<>();
    /**
     * The final getters hand out these same holder objects, so every caller shares one value per
     * container.
     */
    private final Mutable<Boolean> mHasUserChanges = new Mutable<>(false);
    private final Mutable<Integer> mCurrentPageIndex = new Mutable<>(0);

    public PageContainer(P parent) {
        super(parent);
    }

    public final List<PageWrapper> getPages() {
        return mPages;
    }

    public final PageWrapper getPage(String pageId) {
        return mPageLookup.get(pageId);
    }

    public abstract List<Trigger> getTriggers();

    public final Mutable<Boolean> getHasUserChanges() {
        return mHasUserChanges;
    }

    public final Mutable<Integer> getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * Returns the first section, in page order, whose id matches, or null; sections inside repeat
     * rows are not searched.
     */
    public SectionWrapper getSection(String sectionId) {

        for (PageWrapper page : mPages) {

            for (SectionWrapper section : page.getSections()) {

                if (LangUtils.equals(section.getSectionId(), sectionId)) {
                    return section;
                }
            }
        }
        return null;
    }

    public List<RepeatSectionWrapper> getRepeatSections(String sectionId) {
        final List<RepeatSectionWrapper> list = new ArrayList<>();
        getRepeatSections(list, mPages, sectionId);
        return list;
    }

    // Searches the pages, descending into repeat rows, and stops at the first match.
    private void getRepeatSections(List<RepeatSectionWrapper> list, List<PageWrapper> pages, String sectionId) {

        for (PageWrapper page : pages) {

            for (SectionWrapper section : page.getSections()) {

                // Cast without an instanceof check, so the id passed in must name a repeat
                // section, or a ClassCastException follows.
                if (LangUtils.equals(section.getSectionId(), sectionId)) {
                    final RepeatSectionWrapper rsw = (RepeatSectionWrapper) section;
                    list.add(rsw);
                    return;
                } else if (section instanceof RepeatSectionWrapper) {

                    final RepeatSectionWrapper rsw = (RepeatSectionWrapper) section;
                    // Every row is searched even after an earlier row matched, so a nested section
                    // that appears in three rows yields three wrappers, one per row.
                    for (RowWrapper row : rsw.getRows()) {
                        getRepeatSections(list, row.getPages(), sectionId);
                    }

                    // Stops once any row produced a match, so sections after this repeat section
                    // are not searched.
                    if (!list.isEmpty()) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Final, so every subclass reports itself as its own page container.
     */
    @Override
    public final PageContainer<?> getPageContainer() {
        return this;
    }
}
