/*
 * Names each data change topic by joining the configured prefix and the collection's database
 * parts with the configured delimiter, without changing the parts themselves.
 */
package com.alnetro.extractor.debezium;

import io.debezium.schema.AbstractTopicNamingStrategy;
import io.debezium.spi.schema.DataCollectionId;
import io.debezium.util.Collect;

import java.util.Properties;

public class NoOpTopicNamingStrategy extends AbstractTopicNamingStrategy<DataCollectionId> {

  public NoOpTopicNamingStrategy(final Properties props) {
    super(props);
  }

  @Override
  public String dataChangeTopic(DataCollectionId id) {
    return mkString(Collect.arrayListOf(prefix, id.databaseParts()), delimiter);
  }
}
