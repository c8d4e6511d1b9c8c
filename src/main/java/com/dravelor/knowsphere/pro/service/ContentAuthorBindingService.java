package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.vo.AuthorBindingSaveRequest;
import com.dravelor.knowsphere.pro.vo.EffectiveAuthorBinding;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;

/**
 * 内容作者绑定服务接口
 * 
 */
public interface ContentAuthorBindingService {

    /**
     * 保存内容的作者绑定
     * 
     * @param contentType      内容类型
     * @param contentName      内容名称
     * @param authorBindings   作者绑定列表
     * @return 保存后的绑定列表
     */
    Mono<List<ContentAuthorBinding>> saveBindings(String contentType, String contentName, 
                                                   List<AuthorBindingSaveRequest.AuthorBindingItem> authorBindings);

    /**
     * 删除内容的所有作者绑定
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 无返回值
     */
    Mono<Void> deleteBindings(String contentType, String contentName);

    /**
     * 查询内容的作者绑定列表
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 绑定列表
     */
    Flux<ContentAuthorBinding> listBindings(String contentType, String contentName);

    /**
     * 查询内容的有效作者绑定
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 有效绑定列表
     */
    Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(String contentType, String contentName);

    /**
     * 查询专栏的有效作者绑定
     * 
     * @param column 专栏
     * @return 有效绑定列表
     */
    Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Column column);

    /**
     * 查询问答的有效作者绑定
     * 
     * @param question 问答
     * @return 有效绑定列表
     */
    Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Question question);

    /**
     * 查询文章的有效作者绑定
     * 
     * @param post 文章
     * @return 有效绑定列表
     */
    Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Post post);

}
