/*
 * Maps an XML answer onto the answers of other questions. The answer is run through an XSLT from
 * the mapping, and XPath expressions then pick values from the result, one per target question id.
 * The constructor compiles the XSLT and one XPath expression for each non-static mapping item,
 * storing it at the item's index, and registers each targeted question through
 * onReferenceQuestion. extractAnswers repeats the parse, transform and query steps for the current
 * answer and returns a map from question id to text.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.XpathMapping;
import com.cytario.forms.manage.models.formdefinitions.XpathMappingItem;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XpathMappingQuestionExpert extends RouterQuestionExpert<XpathMapping>
{

    /**
     * Compiled once per expert and reused for every answer.
     */
    private Transformer mXsltTransformer;
    /**
     * Parallel to the mapping list; the slots of static items stay null.
     */
    private XPathExpression[] mXPathExpressions;
    /**
     * Created on first use in extractAnswers and reset before each later parse.
     */
    private DocumentBuilder mDocumentBuilder;

    public XpathMappingQuestionExpert(Form form, QuestionWrapper questionWrapper, XpathMapping mapping) throws FormLoadException, QuestionNotFoundException
    {
        super(form, questionWrapper, mapping);

        // set up XSLT transformer
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        String xslt = mMapping.getXslt();
        if (LangUtils.isEmpty(xslt))
            throw new FormLoadException(String.format("No XSLT for router mapping in question '%s'", getQuestion().getLabel()));
        InputSource inputSource = new InputSource(new StringReader(xslt));
        // The stylesheet text is parsed through SAX, so a malformed XSLT raises
        // TransformerConfigurationException and fails the form load.
        Source xsltSource = new SAXSource(inputSource);
        try
        {
            mXsltTransformer = transformerFactory.newTransformer(xsltSource);
        } catch (TransformerConfigurationException e)
        {
            throw new FormLoadException(String.format("Cannot configure XSLT for router mapping in question '%s'", getQuestion().getLabel()), e);
        }

        XPathFactory xpathFactory = XPathFactory.newInstance();

        // prepare XPath expressions
        List<XpathMappingItem> mappings = mMapping.getMappingGroup().getMappings();
        mXPathExpressions = new XPathExpression[mappings.size()];
        for (int i = 0; i < mappings.size(); i++)
        {
            XpathMappingItem xpath = mappings.get(i);
            // Every item, static or not, needs a target question id, because it becomes a key of
            // the answers map.
            if (LangUtils.isEmpty(xpath.getQuestionId()))
                throw new FormLoadException(String.format("Invalid questionId in XPath mapping in question '%s'", questionWrapper.getLabel()));

            // Static items carry a fixed value and no expression, so they get no XPath and no
            // reference registration.
            if (!isStatic(xpath))
            {
                XPath xPath = xpathFactory.newXPath();
                try
                {
                    // Each expression gets its own XPath object and is kept at index i, so
                    // extractAnswers finds it by the same index.
                    mXPathExpressions[i] = xPath.compile(xpath.getXpath());
                } catch (XPathExpressionException e)
                {
                    throw new FormLoadException(String.format("Invalid XPath expression '%s' in question '%s' for mapping with index '%s'", xpath.getXpath(), getQuestion().getLabel(), i), e);
                }

                onReferenceQuestion(xpath.getQuestionId());
            }
        }
    }

    @Override
    protected Map<String, String> extractAnswers()
    {
        Map<String, String> answers = new HashMap<>();
        String xmlAnswer = getQuestion().getAnswer();
        // No answer, or a failure at any stage below, yields an empty map rather than an
        // exception.
        if (LangUtils.isEmpty(xmlAnswer))
            return answers;


        // first, transform the XML with the configured XSLT
        Source xmlSource;
        try
        {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness lets the stylesheet match namespaced elements of the answer XML.
            parserFactory.setNamespaceAware(true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // Every external entity that the answer XML references is replaced by empty content,
            // so no DTD or external file is read while parsing.
            xmlReader.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            xmlSource = new SAXSource(xmlReader, new InputSource(new StringReader(xmlAnswer)));
        } catch (ParserConfigurationException | SAXException e)
        {
            LogUtils.log(XpathMappingQuestionExpert.class, Level.WARN, String.format("Error creating parser for answer XML in question '%s'", getQuestion().getLabel()), e);
            return answers;
        }
        StringWriter transformedWriter = new StringWriter();
        Result transformedXml = new StreamResult(transformedWriter);
        try
        {
            mXsltTransformer.transform(xmlSource, transformedXml);
        } catch (TransformerException e)
        {
            LogUtils.log(XpathMappingQuestionExpert.class, Level.WARN, String.format("Error transforming answer XML in question '%s'", getQuestion().getLabel()), e);
            return answers;
        }


        // next, create an XML document we can query using XPath
        if (mDocumentBuilder == null)
        {
            try
            {
                // The factory keeps its default settings here, unlike the namespace-aware SAX
                // parser above.
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                mDocumentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e)
            {
                LogUtils.log(XpathMappingQuestionExpert.class, Level.WARN, String.format("Error creating document builder in question '%s'", getQuestion().getLabel()), e);
                return answers;
            }
        } else
        {
            // Resetting returns the reused builder to its configured state before the next
            // document.
            mDocumentBuilder.reset();
        }


        Document document;


        try
        {
            document = mDocumentBuilder.parse(new InputSource(new StringReader(transformedWriter.toString())));
        } catch (SAXException | IOException e)
        {
            LogUtils.log(XpathMappingQuestionExpert.class, Level.WARN, String.format("Error creating document from XML in question '%s'", getQuestion().getLabel()), e);

            return answers;
        }


        // finally, execute the XPath expressions to fill the answers map
        List<XpathMappingItem> mappings = mMapping.getMappingGroup().getMappings();
        for (int i = 0; i < mappings.size(); i++)
        {
            XpathMappingItem xpath = mappings.get(i);
            // Static items bypass the transformed document and put their configured value
            // directly.
            if (isStatic(xpath))
            {
                answers.put(xpath.getQuestionId(), xpath.getValue());

                continue;
            }


            try
            {
                // NODE evaluation returns the first matching node in document order: an expression
                // matching three item elements maps only the first item's text, and no match maps
                // the question id to null.
                Node result = (Node) mXPathExpressions[i].evaluate(document, XPathConstants.NODE);
                answers.put(xpath.getQuestionId(), result != null ? result.getTextContent() : null);
            } catch (XPathExpressionException e)
            {
                // A failing expression is logged and leaves its question id out of the map, while
                // later items still run.
                LogUtils.log(XpathMappingQuestionExpert.class, Level.WARN, String.format("Error evaluating XPath mapping with index '%s' question '%s'", i, getQuestion().getLabel()), e);

                continue;
            }
        }


        return answers;
    }
}
