package com.cytario.prontoforms.utils;

import com.cytario.forms.DataRecordWrapper;
import com.cytario.forms.FlowSectionWrapper;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.SectionWrapper;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Footer;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.datarecords.Row;
import com.cytario.forms.manage.models.datarecords.Section;
import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.forms.manage.models.formdefinitions.IndexMapping;
import com.cytario.forms.manage.models.formdefinitions.IndexMappingItem;
import com.cytario.forms.manage.models.formdefinitions.PagesItem;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.forms.manage.models.formdefinitions.QuestionItem;
import com.cytario.forms.manage.models.formdefinitions.SectionsItem;
import com.cytario.forms.manage.models.formdefinitions.SelectData;
import com.cytario.prontoforms.NonFatalException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.ExceptionHandler;

import org.slf4j.event.Level;

public final class FormUtils {

	/**
	 * Compare two pages for equality.
	 * 
	 * @param page1
	 * @param page2
	 * @return true if the given pages are equal, false otherwise.
	 */
	public static boolean equals(PageWrapper page1, PageWrapper page2) {
		return page1 == page2 || (page1 != null && page1.equals(page2));
	}

	/**
	 * Find and return next page. If the current page is the last page in the
	 * list null is returned.
	 * 
	 * @param formPages
	 *            the form pages to find next page in
	 * @param currentPage
	 *            current page
	 * @return next page in formPages after currentPage, or null.
	 */
	public static PageWrapper getNextPage(List<PageWrapper> formPages, PageWrapper currentPage) {
		int nextPageIndex = getPageIndex(formPages, currentPage);
		// The index is advanced only when the page was found, so a missing page and the last page
		// both give null.
		if (nextPageIndex >= 0 && ++nextPageIndex < formPages.size()) {
			return formPages.get(nextPageIndex);
		}
		return null;
	}

	/**
	 * Find and return page index in given pages, or -1 if page cannot be found.
	 * 
	 * @param pages
	 *            the pages to find page in
	 * @param otherPage
	 * @return page index in given pages, or -1.
	 */
	public static int getPageIndex(List<PageWrapper> pages, PageWrapper otherPage) {
		if (otherPage != null) {
			for (int i = 0; i < pages.size(); i++) {
				// Compares with the list element's equals, so a null otherPage returns -1 before
				// any comparison.
				if (pages.get(i).equals(otherPage)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Parse and handle attachments on the given form.
	 * 
	 * @param maxImageSize
	 * @param pages
	 * @param handler
	 * @throws IOException
	 *             if the handler fails to handle an attachment
	 */
	public static void parseAttachments(int maxImageSize, List<Page> pages,
			OnAttachmentHandler handler) throws IOException {
		// Top-level answers get an empty postfix, so field names come out as
		// "attach_<questionId>_<index>".
		parseAttachments(maxImageSize, pages, "", handler);
	}

	private static void parseAttachments(int maxImageSize, List<Page> pages, String postfix,
			OnAttachmentHandler handler) throws IOException {

		boolean hasProcessingError;
		boolean answerResized;
		for (Page page : pages) {
			for (Section section : page.getSections()) {
				List<Row> rows = section.getRows();
				for (int i = 0; rows != null && i < rows.size(); i++) {
					Row row = rows.get(i);
					// Rows are handled before this section's own answers, and each level appends
					// its row index: attachment 1 of question q1 in row 3 of a nested row 0 is
					// named "attach_q1_0_3_1".
					parseAttachments(maxImageSize, row.getPages(), postfix + "_" + i, handler);
				}
				List<QuestionAnswer> answers = section.getAnswers();
				for (QuestionAnswer answer : answers) {
					String questionDataType = answer.getQuestionDataType();
					if (QuestionDataType.isAttachmentAnswer(questionDataType)) {
						// Images are resized only when maxImageSize is positive; zero or negative
						// sends them unchanged.
						answerResized = QuestionDataType.IMAGE.isType(questionDataType)
								&& maxImageSize > 0;
						String questionId = answer.getQuestionId();
						List<?> attachments = answer.getAnswers();

						if (attachments != null) {
							hasProcessingError = false;
							for (int i = 0; i < attachments.size(); i++) {
								// Every entry of an attachment-type answer is expected to be an
								// AttachmentAnswer; any other type throws ClassCastException.
								AttachmentAnswer attachmentAnswer = (AttachmentAnswer) attachments.get(i);

								File file = new File(attachmentAnswer.getFilename());
								if (file.exists() || attachmentAnswer.isInMemory()) {
									if (answerResized) {
										ImageUtil.saveBitmap(file.getPath(), maxImageSize);
									}
									// The index counts skipped attachments too, so names keep each
									// attachment's position and a missing file leaves a gap.
									handler.onAttachment("attach_" + questionId + postfix + "_"
											+ i, attachmentAnswer);
								} else {
									LogUtils.log(FormUtils.class, Level.ERROR,
											"Attachment could not be saved for upload "
													+ attachmentAnswer.getFilename());
									// A missing file does not stop the loop; the error is reported
									// once per answer after all its attachments are handled.
									hasProcessingError = true;
								}
							}
							if (hasProcessingError) {
								ExceptionHandler.saveException(new NonFatalException(
										"Form contains non existing attachments"), Thread.currentThread(),
										ApplicationManager.getInstance());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Look for the section within given form.
	 * 
	 * @param formPages
	 *            the pages to look for the section
	 * @param sectionId
	 *            the id of the section to find in formPages
	 * @return the found section, or null.
	 */
	public static Section findSection(List<Page> formPages, String sectionId) {
		// Only top-level sections are searched, not sections inside repeat rows; the first
		// matching id wins.
		if (formPages == null) {
			return null;
		}
		for (Page page : formPages) {
			for (Section section : page.getSections()) {
				if (LangUtils.equals(section.getSectionId(), sectionId)) {
					return section;
				}
			}
		}
		return null;
	}

	/**
	 * Remove extra data from the answers of the given {@link DataRecordModel}
	 * form data.
	 * 
	 * @param data
	 */
	public static void removeAnswersExtraData(DataRecordModel data) {
		removeAnswersExtraData(data.getPages());
	}

	/**
	 * Clears extra data on section answers, repeat rows at any depth, and footer answers; null
	 * answer, row or footer lists are skipped.
	 */
	private static void removeAnswersExtraData(List<Page> pages) {
		for (Page page : pages) {
			List<Section> sections = page.getSections();
			for (Section section : sections) {
				List<QuestionAnswer> answers = section.getAnswers();
				if (answers != null) {
					for (QuestionAnswer answer : answers) {
						answer.setExtraData(null);
					}
				}
				List<Row> rows = section.getRows();
				if (rows != null) {
					for (Row row : rows) {
						removeAnswersExtraData(row.getPages());
					}
				}
				Footer footer = section.getFooter();
				answers = footer == null ? null : footer.getAnswers();
				if (answers != null) {
					for (QuestionAnswer answer : answers) {
						answer.setExtraData(null);
					}
				}
			}
		}
	}

	/**
	 * Remove device specific answers from the given <code>DataRecordModel</code>
	 * , drop repeat rows and clear the error state of the remaining answers.
	 * 
	 * <em>Device specific answers are answers of device specific question types,
	 * or answers to questions bound to mag stripe reader data.</em>
	 * 
	 * @param data
	 * @param wrapper
	 */
	public static void removeDittoIncompatibleData(DataRecordModel data,
			DataRecordWrapper wrapper) {

		for (Page p : data.getPages()) {
			PageWrapper pageWrapper = wrapper.getPage(p.getPageId());
			// Bound ids are collected per page, so only answers bound by a reader on the same page
			// are removed.
			List<String> magQids = getMagSwipeBindQuestionIds(pageWrapper);

			for (Section commonSection : p.getSections()) {
				// Repeat rows are dropped entirely, so nothing inside them is kept or filtered.
				commonSection.setRows(null);
				// Every page and section in the data must have a wrapper, and every answer a
				// question, or this throws NullPointerException.
				SectionWrapper section = pageWrapper.getSection(commonSection.getSectionId());
				Iterator<QuestionAnswer> iter = commonSection.getAnswers().iterator();
				while (iter.hasNext()) {
					QuestionAnswer answer = iter.next();
					QuestionWrapper question = section.getQuestion(answer.getQuestionId());
					if (QuestionType.isDeviceSpecific(question.getType())
							|| magQids.contains(question.getId())) {
						// Removing through the iterator avoids ConcurrentModificationException
						// while looping over the answers.
						iter.remove();
					} else {
						answer.setError(false);
						answer.setErrorMessage(null);
					}
				}
			}
		}
	}

	private static List<String> getMagSwipeBindQuestionIds(PageWrapper pageWrapper) {
		List<String> qid = new ArrayList<String>();
		List<QuestionWrapper> questions = pageWrapper
				.getQuestions(QuestionType.MAGSTRIPEREADER);
		for (QuestionWrapper qw : questions) {
			// The mapping of a mag stripe reader question must be an IndexMapping, or this cast
			// fails.
			IndexMapping mapping = (IndexMapping) qw.getDataConfiguration().getMapping();
			for (IndexMappingItem im : mapping.getMappings()) {
				qid.add(im.getQuestionId());
			}
		}
		return qid;
	}

	/**
	 * Find given question from the given form.
	 * 
	 * @param formPages
	 * @param questionIdentifier
	 * @return the found question, or null if cannot be found.
	 */
	public static Question findQuestion(List<PagesItem> formPages,
			String questionIdentifier) {
		// Sections nested inside repeat sections are not searched; findQuestionRecursively covers
		// those.
		for (PagesItem formPage : formPages) {
			for (SectionsItem formSection : formPage.getPage().getSections()) {
				for (QuestionItem formQuestion : formSection.getSection()
						.getQuestions()) {
					Question question = formQuestion.getQuestion();
					if (LangUtils.equals(question.getIdentifier(), questionIdentifier)) {
						return question;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Find given question from the given form, recursively looking for repeat
	 * sections.
	 * 
	 * @param formPages
	 * @param questionIdentifier
	 * @return the found question, or null if cannot be found.
	 */
	public static Question findQuestionRecursively(List<PagesItem> formPages, String questionIdentifier) {
		for (PagesItem formPage : formPages) {
			for (SectionsItem formSectionItem : formPage.getPage().getSections()) {
				com.cytario.forms.manage.models.formdefinitions.Section formSection = formSectionItem.getSection();

				// A section's own questions are checked before its nested pages, and the first
				// match found depth-first is returned.
				for (QuestionItem formQuestion : formSection.getQuestions()) {
					Question question = formQuestion.getQuestion();
					if (LangUtils.equals(question.getIdentifier(), questionIdentifier)) {
						return question;
					}
				}

				List<PagesItem> innerPages = formSection.getPages();
				if (innerPages != null && !innerPages.isEmpty()) {
					Question innerSectionQuestion = findQuestionRecursively(innerPages, questionIdentifier);
					if (innerSectionQuestion != null)
						return innerSectionQuestion;
				}

			}
		}

		return null;
	}

	public static QuestionWrapper findQuestionWrapperByDataSourceId(List<PageWrapper> pages,
			String dataSourceId) {
		// An empty id or a null or empty page list returns null without searching.
		if (LangUtils.isEmpty(dataSourceId) || pages == null || pages.isEmpty()) {
			return null;
		}
		for (PageWrapper page : pages) {
			for (SectionWrapper section : page.getSections()) {
				// Only flow sections are searched; their nested repeat pages are not.
				if (!(section instanceof FlowSectionWrapper)) {
					continue;
				}
				FlowSectionWrapper fSection = (FlowSectionWrapper) section;
				for (QuestionWrapper question : fSection.getQuestions()) {
					SelectData selectData = question.getControlConfiguration().getSelectData();
					// The first question whose select data is "Shared" and has this exact source
					// id is returned.
					if (selectData != null && "Shared".equals(selectData.getSelectDataType()) &&
							dataSourceId.equals(selectData.getSourceId()))
						return question;
				}
			}
		}
		return null;
	}

	public static List<String> extractDataSourceIds(FormModel form) {
		Set<String> dataSourceIdsSet = new HashSet<String>();
		// Only the first view is scanned, and a form without views throws
		// IndexOutOfBoundsException. The set removes duplicate ids, so the returned list has no
		// set order.
		extractDataSourceIdsRecursively(form.getViews().get(0).getPages(), dataSourceIdsSet);
		return new ArrayList<String>(dataSourceIdsSet);
	}

	private static void extractDataSourceIdsRecursively(List<PagesItem> pages, Set<String> dataSourceIds) {
		for (PagesItem pagesItem : pages) {
			for (SectionsItem sectionItem : pagesItem.getPage().getSections()) {
				com.cytario.forms.manage.models.formdefinitions.Section section = sectionItem.getSection();
				// to handle case where more pages on repeat section
				if (LangUtils.equals(section.getType(), "Repeat")) {
					extractDataSourceIdsRecursively(section.getPages(), dataSourceIds);
				}

				// handle shared datamanager data
				for (QuestionItem qi : section.getQuestions()) {
					SelectData selectData = qi.getQuestion().getControlConfiguration().getSelectData();
					if (selectData != null && "Shared".equals(selectData.getSelectDataType())) {
						dataSourceIds.add(selectData.getSourceId());
					}
				}
			}
		}
	}

	public interface OnAttachmentHandler {
		public void onAttachment(String fieldName, AttachmentAnswer attachment) throws IOException;
	}
}
