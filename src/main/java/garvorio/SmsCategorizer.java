package garvorio;

import com.daldato.optimizer.engine.antispam.model.Category;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;

/**
 * 短信分类器
 */
public interface SmsCategorizer {

	/**
	 * 对一个短信分类
	 * @param sms 短信
	 * @return Category 类
	 */
	Category classify(SmsInMessage sms);

}
