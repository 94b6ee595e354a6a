package nescer.table.mod;

import java.util.List;

import javax.persistence.Query;
import javax.swing.DefaultComboBoxModel;

/**
 * Replacement of the outside nescer.table library: the model of a combo box holding the objects
 * a query returns (read once, when the model is built, so the query's EntityManager may be closed
 * afterwards) or the objects added one by one with addData.
 */
public class DynamicComboModel extends DefaultComboBoxModel<Object> {

  private static final long serialVersionUID = 1L;

  /** An empty model; fill it with addData. */
  public DynamicComboModel() {
    super();
  }

  /** A model holding every result of the query, in the query's order. */
  public DynamicComboModel(Query query) {
    super();
    List<?> resultlist = query.getResultList();
    for (Object object : resultlist) {
      addElement(object);
    }
  }

  /** Appends an item to the list. */
  public void addData(Object object) {
    addElement(object);
  }
}
