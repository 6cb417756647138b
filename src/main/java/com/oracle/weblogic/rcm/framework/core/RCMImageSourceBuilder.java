/*
 * Streams an XML diagnostic image of resource use to an output stream. The constructor opens the
 * document and a root contexts element and writes the global, unassigned and totals JDK resource
 * contexts. Each addPartition call then appends one partition element, and build closes the root,
 * ends the document and flushes. Calls must follow that order, with build called once at the end,
 * because build closes only the root element. Every XML or output failure is rethrown as
 * ImageSourceCreationException.
 */
package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.AccessController;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;

import weblogic.diagnostics.image.ImageSourceCreationException;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.xml.stax.util.XMLPrettyPrinter;

public class RCMImageSourceBuilder {

  /**
   * Shared by every write method; nesting comes only from the order of start and end calls, so
   * each method must close every element it opens.
   */
  private XMLStreamWriter xsw;
  /**
   * Kept so build can call checkError, since a PrintWriter reports I/O failures only through that
   * flag.
   */
  private PrintWriter writer;
  private static final AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController.doPrivileged(
      PrivilegedActions.getKernelIdentityAction());
  ResourceContextManager resCtxMgr;

  /**
   * Any exception while opening the document or writing the three shared contexts, not only XML
   * errors, is rethrown by handleException, so no half-built builder is returned.
   */
  RCMImageSourceBuilder(OutputStream out) throws ImageSourceCreationException {
    resCtxMgr = ResourceContextManager.getInstance();
    try {
      writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      xsw = new XMLPrettyPrinter(writer, 2);
      xsw.writeStartDocument();
      xsw.writeStartElement("contexts");
      
      // These three contexts are written once per image, before any partition, even if
      // addPartition is never called.
      xsw.writeComment("Global Resource Context");
      writeJDKResourceContext(resCtxMgr.getGlobalJDKRMResourceContext());

      xsw.writeComment("Unassigned Resource Context");
      writeJDKResourceContext(resCtxMgr.getUnassignedJDKRMResourceContext());

      xsw.writeComment("Totals Resource Context");
      writeJDKResourceContext(resCtxMgr.getTotalsJDKRMResourceContext());

    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * This method goes through the partition provided as argument and formats the
   * data related to that into xml string.
   *
   * @param partitionName
   * @throws ImageSourceCreationException
   */
  public void addPartition(String partitionName)
      throws ImageSourceCreationException {

    // Only XMLStreamException is wrapped here; runtime exceptions from the lookups pass through
    // unchanged.
    try {
      xsw.writeComment("RCM diagnostic information for Partition " + partitionName);
      xsw.writeStartElement("partition");
      xsw.writeAttribute("name", partitionName);

     // When the partition has no JDK resource context, the partition element is still written,
     // carrying only its name attribute.
     ResourceContext rc = ResourceContextManager.getJDKRMResourceContext(partitionName);
     if ( rc != null) {
        writeJDKResourceContext(rc);
        writeResourceManager(partitionName);
     }
      // Closes the partition element on both paths, so the next partition or build starts back at
      // the root level.
      xsw.writeEndElement();
    } catch (XMLStreamException e) {
      handleException(e);
    }
  }

  private void writeJDKResourceContext(ResourceContext rc)
          throws XMLStreamException {
    xsw.writeStartElement("resource-context");
    xsw.writeAttribute("name",rc.getName());

    // The meters below are written whether or not bound threads are available.
    try {
      writeBoundThreads(rc.boundThreads());
    } catch (UnsupportedOperationException e) {
      // bound threads are not supported by every resource context; they are left out then
    }

    writeResourceMeters(rc.meters());
    xsw.writeEndElement();
  }

  private void writeResourceMeters(Stream<ResourceMeter> meters) throws XMLStreamException {
    xsw.writeStartElement("resource-meters");
    // The cast gives the lambda a type whose method may throw the writer's checked
    // XMLStreamException, which a plain Consumer cannot; the later stream loops use the same
    // pattern.
    meters.forEach((ThrowingConsumer<ResourceMeter>) rm -> {
      xsw.writeStartElement("resource-meter");
      xsw.writeAttribute("resource-type", rm.getType() + "");
      xsw.writeAttribute("meter-type", rm.getClass().getSimpleName());
      xsw.writeAttribute("value", rm.getValue() + "");
      xsw.writeAttribute("allocated", rm.getAllocated() + "");
      xsw.writeEndElement();
    });
    xsw.writeEndElement();
  }

  private void writeBoundThreads(Stream<Thread> boundThreads) throws XMLStreamException {
    xsw.writeStartElement("bound-threads");
    boundThreads.forEach((ThrowingConsumer<Thread>) t -> {
      xsw.writeStartElement("thread");
      xsw.writeAttribute("name", t.getName());
      xsw.writeAttribute("id", t.getId() + "");
      // getThreadGroup returns null once a thread has terminated, so the attribute is written only
      // while the group exists.
      if (t.getThreadGroup() != null)
        xsw.writeAttribute("threadgroup", t.getThreadGroup().toString());
      xsw.writeAttribute("state", t.getState() + "");
      xsw.writeEndElement();
    });
    xsw.writeEndElement();
  }

  private void writeResourceManager(String partitionName)
          throws XMLStreamException {

    xsw.writeStartElement("resource-manager");

    // Looked up with the kernel identity; without a resource manager runtime, an empty
    // resource-manager element is written.
    PartitionRuntimeMBean prmb = ManagementService.getRuntimeAccess(
            kernelId)
            .getServerRuntime().lookupPartitionRuntime(partitionName);
    ResourceManagerRuntimeMBean rmrt = prmb.getResourceManagerRuntime();
    if (rmrt != null) {
      ResourceRuntimeMBean[] resRuntimes
              = rmrt.getResourceRuntimes();
      Arrays.stream(resRuntimes).forEach((ThrowingConsumer<ResourceRuntimeMBean>) rrmb -> writeResource(rrmb));
    }
    xsw.writeEndElement();
  }

  private void writeResource(ResourceRuntimeMBean rrmb) throws XMLStreamException {
    xsw.writeStartElement("resource");
    xsw.writeAttribute("resource-type", rrmb.getResourceType());
    xsw.writeAttribute("current-usage", rrmb.getUsage() + "");

    // Trigger runtimes are nested in the resource element, before any fair-share-runtime child.
    Arrays.stream(rrmb.getTriggerRuntimes()).forEach((ThrowingConsumer<TriggerRuntimeMBean>) trmb -> writeTriggerRuntime(trmb));

    FairShareConstraintRuntimeMBean fscr = rrmb.getFairShareConstraintRuntime();
    if ( fscr != null) {
      xsw.writeStartElement("fair-share-runtime");
      xsw.writeAttribute("name",fscr.getName());
      xsw.writeAttribute("is-activated", fscr.isActivated() + "");
      xsw.writeEndElement();

    }
    xsw.writeEndElement();
  }

  private void writeTriggerRuntime(TriggerRuntimeMBean trmb) throws XMLStreamException {
    xsw.writeStartElement("trigger-runtime");
    xsw.writeAttribute("name", trmb.getName());
    xsw.writeAttribute("is-activated", trmb.isActivated() + "");
    if (trmb.getLastTimeExecuted() != null)
      xsw.writeAttribute("last-executed", trmb.getLastTimeExecuted().toString());

    RecourseActionEventVBean[] executions = trmb.getRecourseActionEventsHistory();
    // With an empty history, the trigger-runtime element keeps only its attributes and gets no
    // execution children.
    if (executions.length > 0) {
      Arrays.stream(executions).forEach((ThrowingConsumer<RecourseActionEventVBean>) e -> {
        xsw.writeStartElement("execution");
        xsw.writeAttribute("at", e.getExecutionDate().toString());
        xsw.writeAttribute("action", e.getAction());
        xsw.writeAttribute("is-activated", e.isActive() + "");
        xsw.writeAttribute("is-action-successful", e.isActionSuccessful() + "");
        xsw.writeAttribute("usage", e.getUsage() + "");
        xsw.writeEndElement();
      });
    }
    xsw.writeEndElement();
  }

  /**
   * flushes the content from the stream writer into the output stream.
   *
   * @throws ImageSourceCreationException
   */
  public void build() throws ImageSourceCreationException {

    try {
      // Closes the root contexts element opened in the constructor; each partition element was
      // already closed by addPartition.
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.flush();
      // checkError flushes the print writer and then reports whether any earlier write or flush
      // failed.
      if (writer.checkError()) {
        // the print writer keeps its I/O errors to itself
        handleException(new IOException("The image could not be written."));
      }
    } catch (XMLStreamException xse) {
      handleException(xse);
    }

  }

  /**
   * Always throws, wrapping the cause with a fixed message, so a call to it never returns
   * normally.
   */
  private static void handleException(Exception e)
          throws ImageSourceCreationException {
    throw new ImageSourceCreationException("RCM image creation failed.", e);
  }


}
