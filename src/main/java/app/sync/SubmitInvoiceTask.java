/*
 * Sends a labour invoice with its parts to the server as a persistable comm task, and deletes both
 * locally once the server accepts. Only the invoice is persisted between runs. writeBody resolves
 * the related server job id, then reloads the invoice's parts by invoice id and keeps that list.
 * readBody deletes the invoice, and the kept parts, when the reply carries a DTM, so the parts are
 * deleted only if writeBody has run first on the same instance.
 */
package app.sync;

import app.collect.SortableList;
import app.comm.DispatchMessage;
import app.di.ServiceManager;
import app.invoice.InvoiceLabour;
import app.invoice.InvoicePart;
import app.job.DeviceJobMetaData;
import xml.MessageWriter;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import com.brasatix.device.ApplicationController;
import persistence.Condition;
import persistence.PersistenceService;
import persistence.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

public class SubmitInvoiceTask extends PersistableCommTask {
  /**
   * Restored by readFields and saved by writeFields. writeBody may overwrite its RELATED_JOB_ID.
   */
  private InvoiceLabour invoice;
  /**
   * Not persisted and null until writeBody loads it. readBody deletes exactly these rows.
   */
  private SortableList invoiceParts;
  
  private static final Logger LOG = Logger.getLogger("NetworkIO");
  
  public SubmitInvoiceTask(DispatchMessage dispatchMsg) {
    super("SubmitInvoiceTask", "MDM2043", "MDM2044", dispatchMsg);
  }

  public SubmitInvoiceTask(Date date, InvoiceLabour invoice) {
    super("SubmitInvoiceTask", "MDM2043", "MDM2044", date);
    this.invoice = invoice;
  }
  
  /**
   * Loads the invoice's parts again at send time and keeps the list so readBody can delete the same
   * rows once the server confirms.
   */
  private void addPartItems(MessageWriter msg) {
    PersistenceService service = ServiceManager.getInstance().getPollingService();
    Condition con = new Condition("INVOICE_ID", 1, new Integer(invoice.getId()));
    invoiceParts = service.queryAll(InvoicePart.DESCRIPTOR, con);
    if (invoiceParts != null) {
      int icount = invoiceParts.size();
      for (int i=0; i<icount; i++) {
        InvoicePart ip = (InvoicePart)invoiceParts.get(i);
        // Each part becomes a PI child holding its catalog id, quantity, unit price, tax rate, and
        // LBR as 1 or 0.
        MessageWriter pis = new MessageWriter("PI");
        pis.addInt("PCID", ip.getInt("PARTS_CATALOG_ID"));
        pis.addDouble("QUN", ip.getDouble(" QUANTITY"));
        pis.addAttribute("UC", ip.getString(" UNIT_PRICE"));
        pis.addAttribute("TR", ip.getString("TAX_RATE"));
        pis.addAttribute("LBR", ip.isLabour() ? "1" : "0");
        msg.addChild(pis);
      }
    }
  }
    
  @Override
  protected void readFields(DataInputStream dis, int version) throws IOException {
    // Only the invoice is restored here, since the parts are queried again in writeBody.
    invoice = (InvoiceLabour)Record.readObject(dis, version);  
  }

  @Override
  public boolean isRepeatable() {
    return true;
  }

  @Override
  protected void writeFields(DataOutputStream dos) throws IOException {
    Record.writeObject(invoice, dos);
  }

  /**
   * Builds an MDM2043 message with the session worker, device id, send time, labour cost, total
   * tax, and the parts and overall totals formatted by formatAmount. JID and the PI children come
   * next. A write failure is logged and not rethrown.
   */
  @Override
  protected void writeBody(OutputStream output) {
    ApplicationController ac = ApplicationController.getInstance();
    MessageWriter mws = new MessageWriter("MDM2043");
    mws.addInt("U", ac.getSession().getWorkId());
    mws.addInt("DID", ac.getDataStore().getDeviceId());
    mws.addAttribute("DTM", DateUtil.formatCompactGmt(date));
    mws.addAttribute("LC", invoice.getString("LABOUR_COST"));
    mws.addAttribute("TTAX", invoice.getString("TOTAL_TAX"));
    mws.addAttribute("TPC", invoice.formatAmount(invoice.getString("TOTAL_PARTS_COST")));
    String totalCost = String.valueOf(invoice.getTotalCost());
    mws.addAttribute("TC", invoice.formatAmount(totalCost));
    mws.addAttribute("COMM", invoice.getComments());

    // Resolve the server job id if the invoice was created before one was assigned.
    StringBuffer cIdB = new StringBuffer("CLIENT_JOB_ID").append(" = ").append(invoice.getClientJobId());
    SortableList results =  ServiceManager.getInstance().getPollingService().queryFiltered(DeviceJobMetaData.DESCRIPTOR, cIdB.toString(), null);
    
    if (results.size() > 0) {
      DeviceJobMetaData job = (DeviceJobMetaData) results.get(0);
      if (job.getServerJobId() > 0) {
        // The server job id is written into the invoice itself.
        invoice.setInt("RELATED_JOB_ID", job.getServerJobId());
      }
    }
    
    // Falls back to the invoice's stored RELATED_JOB_ID when no server id was found.
    mws.addInt("JID", invoice.getInt("RELATED_JOB_ID"));
    
    addPartItems(mws);
    
    LOG.debug("SubmitInvoiceTask", "Invoice MDM : " + mws.toString());
    
    try {
      mws.write(output);
    } catch (IOException ex) {
      LOG.error("SubmitInvoiceTask", "caught IOException when writing to output stream: " + ex.getMessage());
    }
  }  
  
  @Override
  protected void readBody(InputStream input) throws IOException {
    AbstractMap vars = parseResponse(input).getAttributes();
    String storedTime = (String) vars.get("DTM");
    // A non-blank DTM in the response is taken as the server's acceptance. Only then are the
    // invoice and its parts deleted. Otherwise local rows are left as they were.
    if (!StringUtil.isBlank(storedTime)) {
      ServiceManager.getInstance().getPollingService().delete(invoice);

      if (invoiceParts != null) {
        int partCount = invoiceParts.size();
        for (int j = 0; j < partCount; j++) {
          InvoicePart invPart = (InvoicePart) invoiceParts.get(j);
          ServiceManager.getInstance().getPollingService().delete(invPart);
        }
      }
    }  
    
    super.readBody(input);
  }  
}
