/*
 * Contract for classifying an SMS by its sender address and body text.
 */
package garvorio;

import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;

/**
 * 对短信进行反垃圾判断的抽象接口
 */

public interface SpamFilter {

	SpamSmsInfo classify(String address, String body);
}
