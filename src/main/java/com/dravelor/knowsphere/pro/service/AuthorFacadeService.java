package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;

/**
 * Four overloads that return the display list of authors. This one takes a target type and
 * name directly instead of a Column, Question or Post.
 */
public interface AuthorFacadeService {
    Mono<List<AuthorDisplayVo>> listAuthors(String targetType, String targetName);

    /** 根据专栏展示作者。 */
    Mono<List<AuthorDisplayVo>> listAuthors(Column column);

    /** 根据问题展示作者。 */
    Mono<List<AuthorDisplayVo>> listAuthors(Question question);

    /** 根据文章展示作者。 */
    Mono<List<AuthorDisplayVo>> listAuthors(Post post);
}
